package com.eltera.opengesturepro2.mobile.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Loads the installed applications for the app drawer and keeps each one's row in the
 * applications table: its id, the label and the icon that the user gave it.
 */
public class LauncherModel {

	private static final String TABLE = "applications";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String INTENT = "intent";
	private static final String ICON_TYPE = "icon_type";
	private static final String ICON = "icon";

	private static SQLiteDatabase getDatabase(Context context) {
		return DatabaseHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Returns the stored application with its custom icon, or null when no row has this id.
	 */
	static ApplicationInfo getItemById(Context context, long id) {
		ApplicationInfo info = null;
		Cursor c = getDatabase(context).query(TABLE, null, ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		try {
			if (c.moveToFirst()) {
				info = new ApplicationInfo();
				info.id = id;
				info.title = c.getString(c.getColumnIndex(TITLE));
				// The intent is stored as its toUri(0) string; parseUri turns it back into an
				// Intent.
				info.intent = Intent.parseUri(c.getString(c.getColumnIndex(INTENT)), 0);
				info.iconType = c.getInt(c.getColumnIndex(ICON_TYPE));
				// The blob is null unless updateItem stored a custom icon.
				byte[] icon = c.getBlob(c.getColumnIndex(ICON));
				if (icon != null) {
					info.icon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return info;
	}

	/**
	 * Returns the activities that the launcher can start, each with its row (made on first sight),
	 * its custom label and, through the skin, its icon.
	 */
	static ArrayList<ApplicationInfo> loadApplications(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();

		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(mainIntent, 0)) {
			ApplicationInfo info = new ApplicationInfo();
			info.intent = new Intent(mainIntent);
			info.intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			// toUri includes the action, category, component and flags, and that string is the
			// row's key. Changing any of them here means existing rows no longer match and new
			// rows are made.
			info.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			info.title = resolveInfo.loadLabel(packageManager).toString();
			info.icon = Utilities.createIconThumbnail(resolveInfo.loadIcon(packageManager), context);

			String intentUri = info.intent.toUri(0);
			Cursor c = getDatabase(context).query(TABLE, null, INTENT + " = ?", new String[]{intentUri}, null, null, null);
			if (c.moveToFirst()) {
				info.id = c.getLong(c.getColumnIndex(ID));
				info.iconType = c.getInt(c.getColumnIndex(ICON_TYPE));
				// A null title keeps the label from the package manager.
				if (!c.isNull(c.getColumnIndex(TITLE))) {
					info.title = c.getString(c.getColumnIndex(TITLE));
				}
			} else {
				ContentValues values = new ContentValues();
				values.put(INTENT, intentUri);
				// A new row holds only the intent. SQLiteDatabase.insert returns -1 if the insert
				// fails.
				info.id = getDatabase(context).insert(TABLE, null, values);
			}
			c.close();
			// The skin is applied after id and iconType have been read from the row.
			Skin.getInstance(context).setApplicationTheme(info);
			applications.add(info);
		}
		return applications;
	}

	/**
	 * Stores the application's label, and its icon when it is a custom one.
	 */
	static void updateItem(Context context, ApplicationInfo info) {
		ContentValues values = new ContentValues();
		values.put(TITLE, info.title.toString());
		values.put(ICON_TYPE, info.iconType);
		// A non-custom type leaves the stored icon column unchanged.
		if (info.iconType == ApplicationInfo.ICON_TYPE_CUSTOM) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((BitmapDrawable) info.icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put(ICON, out.toByteArray());
		}
		getDatabase(context).update(TABLE, values, ID + " = ?", new String[]{String.valueOf(info.id)});
	}
}
