package com.eltera.opengesturepro2.mobile.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the one database of the app: the gestures, their actions, the launch counts and the
 * launcher's applications. Its tables carry the columns that the DAOs and LauncherModel name.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "opengesture.db";
	/**
	 * onCreate runs only when the database file does not exist yet, so a change to these
	 * statements reaches only new installs.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper sInstance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context, so the singleton never holds an activity.
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE gestures (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT,"
				+ " coordinates BLOB, is_textual INTEGER, is_visual INTEGER)");
		// action_data has no id or type column: the joins of the DAOs name both unqualified.
		db.execSQL("CREATE TABLE actions (id INTEGER PRIMARY KEY AUTOINCREMENT, app_name TEXT, class TEXT,"
				+ " package TEXT, action TEXT, data TEXT, image_id INTEGER, gesture_id INTEGER, type TEXT)");
		db.execSQL("CREATE TABLE action_data (action_id INTEGER, intent TEXT, intent_data BLOB)");
		// This table has no key, so it is AppStatDao that has to keep one row per package.
		db.execSQL("CREATE TABLE app_stats (package TEXT, count INTEGER, updated_at INTEGER)");
		// LauncherModel finds a row by its intent string, and the id is the ItemInfo id.
		db.execSQL("CREATE TABLE applications (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, intent TEXT,"
				+ " icon_type INTEGER, icon BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
