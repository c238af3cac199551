/*
 * Builds the home screen in onCreate and wires its parts. The DragLayer is both the drag
 * controller and a drag listener of the gesture and icon zones, the workspace takes its screen
 * count from the default preferences, and the drawer's grid is filled from LauncherModel. Launch
 * counts and times kept through AppStatDao set the drawer order, which sortApplications rebuilds
 * after each load, launch or change of sort type. A long press in the drawer starts a drag with
 * this activity as the source. setItemInfo must have stored the item before showIconDialog runs
 * and until the gallery result arrives, since both of them cast it to ApplicationInfo.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.AppStatDao;
import com.eltera.opengesturepro2.mobile.android.model.AppStat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The home screen: the workspace with the gesture widget, the lava selector, the gesture and icon
 * zones and the app drawer.
 */
public class Launcher extends Activity implements View.OnClickListener, View.OnLongClickListener, DragSource {

	/**
	 * This build shows no ads.
	 */
	static boolean sIsAdEnabled = false;

	/**
	 * Matched in onActivityResult to recognise the gallery pick started by showIconDialog.
	 */
	private static final int REQUEST_PICK_ICON = 1;
	/**
	 * Parallel to MENU_TITLES: a menu item's id is its index into both arrays.
	 */
	private static final Class<?>[] MENU_ACTIVITIES = {AddGestureActivity.class, GesturesListActivity.class,
			PreferencesActivity.class, DeviceHealthActivity.class, HelpActivity.class};
	private static final int[] MENU_TITLES = {R.string.menu_add_gesture, R.string.menu_manage_gesture,
			R.string.menu_preferences, R.string.menu_phone_status, R.string.menu_help};

	/**
	 * Weak, so the static field does not keep a destroyed activity alive; each onCreate replaces
	 * it with the newest instance.
	 */
	private static WeakReference<Launcher> sLauncher;

	private DragController mDragger;
	private Workspace mWorkspace;
	private LavaSelectorView mLavaSelector;
	private SlidingDrawer mDrawer;
	private AppDrawerSortView mSortView;
	private ArrayAdapter<ApplicationInfo> mAdapter;
	private ItemInfo mItemInfo;
	private int mScreenCount;

	/**
	 * Reloads the drawer when an application is added or removed; a removed one takes its gesture
	 * and launch counts with it.
	 */
	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter only takes the package scheme, so the scheme-specific part is the package
			// name.
			String packageName = intent.getData().getSchemeSpecificPart();
			// EXTRA_REPLACING true means an update is removing the old version, so the gesture
			// actions and launch counts are kept.
			if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				ActionDao.getInstance(context).deleteActionByPackageName(packageName);
				AppStatDao.getInstance(context).delete(packageName);
			}
			// Every add or remove reloads and sorts the whole list.
			loadApplications();
		}
	};

	public static WeakReference<Launcher> getLauncher() {
		return sLauncher;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLauncher = new WeakReference<Launcher>(this);
		setContentView(R.layout.launcher);
		// 1 for landscape and 0 otherwise; both the lava selector and the sort view take this
		// value.
		int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;

		DragLayer dragLayer = (DragLayer) findViewById(R.id.drag_layer);
		setDragger(dragLayer);
		mWorkspace = (Workspace) findViewById(R.id.workspace);
		mLavaSelector = (LavaSelectorView) findViewById(R.id.gesture_lava_selector);
		// Must come before setupScreens, whose snapToScreen moves the lava selector that the
		// workspace gets here.
		mWorkspace.setup(this, mLavaSelector);
		mLavaSelector.setWorkspace(mWorkspace, orientation);

		mDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		View handle = findViewById(R.id.handleview_icon);
		GestureZone gestureZone = (GestureZone) findViewById(R.id.gesture_zone);
		gestureZone.setLauncher(this);
		gestureZone.setDragController(dragLayer);
		gestureZone.setHandle(handle);
		gestureZone.setTheme(false);
		// Each zone is both a drop-target child of the layer and a listener that hears drag start
		// and end.
		dragLayer.setDragListener(gestureZone);
		IconZone iconZone = (IconZone) findViewById(R.id.icon_zone);
		iconZone.setLauncher(this);
		iconZone.setDragController(dragLayer);
		iconZone.setHandle(handle);
		iconZone.setTheme(false);
		dragLayer.setDragListener(iconZone);

		mSortView = (AppDrawerSortView) findViewById(R.id.app_drawer_sort_view);
		mSortView.setOrientation(orientation);
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				mSortView.isDrawerOpened(true);
				mSortView.invalidate();
			}
		});
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mSortView.isDrawerOpened(false);
				mSortView.invalidate();
			}
		});
		// The adapter must exist before loadApplications, which clears it and fills it.
		mAdapter = new ApplicationsAdapter();
		((GridView) findViewById(R.id.all_apps)).setAdapter(mAdapter);
		loadApplications();
		setupScreens();

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mPackageReceiver, filter);

		// The flag defaults to true, so help is shown whenever the flag was never stored.
		if (getPreferences().getBoolean(getString(R.string.key_is_help_display), true)) {
			showHelp(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// gestures may have been added, changed or deleted meanwhile
		GestureWidgetArea.sIsGestureAdded = true;
		// The screens are rebuilt only when the screen-count preference has changed; otherwise the
		// current screen stays.
		if (readScreenCount() != mScreenCount) {
			setupScreens();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mPackageReceiver);
		super.onDestroy();
	}

	/**
	 * A named store holds the sort type and the help flag, while the screen count and the down
	 * swipe are read from the default preferences.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences(getString(R.string.val_shared_preferences), MODE_PRIVATE);
	}

	private int readScreenCount() {
		// The count is stored as a string, so it is parsed on every read.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(
				getString(R.string.key_screen_count), getString(R.string.val_screen_count_default_value)));
	}

	/**
	 * Builds the workspace's screens, the gesture widget on the middle one, and shows that one.
	 */
	private void setupScreens() {
		// Example: 5 screens put the widget on index 2, the middle one; 4 screens also give index
		// 2, the third of four; that screen is then shown.
		mScreenCount = readScreenCount();
		// Old screens are removed first, so a rebuild replaces them instead of appending to them.
		mWorkspace.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < mScreenCount; i++) {
			ViewGroup screen = (ViewGroup) inflater.inflate(R.layout.workspace_screen, mWorkspace, false);
			if (i == mScreenCount / 2) {
				inflater.inflate(R.layout.gesture_area_appwidget, screen);
			}
			mWorkspace.addView(screen);
		}
		mLavaSelector.setScreenCount(mScreenCount);
		mWorkspace.snapToScreen(mScreenCount / 2);
	}

	private void showHelp(boolean isFirstTime) {
		Intent help = new Intent(this, HelpActivity.class);
		help.putExtra(getString(R.string.key_is_first_time), isFirstTime);
		startActivity(help);
	}

	/**
	 * Opens what the down-swipe preference names.
	 */
	void openDownSwipe() {
		String className = PreferenceManager.getDefaultSharedPreferences(this).getString(
				getString(R.string.key_down_swipe), getString(R.string.val_down_swipe_default_value));
		// setClassName with a Context resolves the class inside this app's package.
		startActivity(new Intent().setClassName(this, className));
	}

	private void loadApplications() {
		mAdapter.clear();
		mAdapter.addAll(LauncherModel.loadApplications(this));
		sortApplications(getSortType());
	}

	private int getSortType() {
		return getPreferences().getInt(getString(R.string.key_appgrid_sort_type), AppDrawerSortView.SORT_ALPHABET);
	}

	/**
	 * Counts a launch of the package and sorts the drawer again.
	 */
	public void updateApplicationsAdapter(String packageName) {
		// The whole stats table is read on each launch to find this package.
		AppStat appStat = getAppStats().get(packageName);
		boolean isFirstLaunch = appStat == null;
		if (isFirstLaunch) {
			appStat = new AppStat();
			appStat.setPackage(packageName);
		}
		appStat.setCount(appStat.getCount() + 1);
		appStat.setUpdated_at(System.currentTimeMillis());
		// A package with no row gets one inserted; a known one has its row updated.
		if (isFirstLaunch) {
			AppStatDao.getInstance(this).create(appStat);
		} else {
			AppStatDao.getInstance(this).update(appStat);
		}
		sortApplications(getSortType());
	}

	private HashMap<String, AppStat> getAppStats() {
		HashMap<String, AppStat> appStats = new HashMap<String, AppStat>();
		ArrayList<AppStat> list = AppStatDao.getInstance(this).getAppStats();
		for (int i = 0; list != null && i < list.size(); i++) {
			appStats.put(list.get(i).getPackage(), list.get(i));
		}
		return appStats;
	}

	/**
	 * Sorts the drawer as the user chose and stores the sort type for the next start.
	 */
	public void sortAppDrawer(int sortType) {
		// commit writes synchronously, so the stored sort type is in place before the drawer is
		// re-sorted.
		getPreferences().edit().putInt(getString(R.string.key_appgrid_sort_type), sortType).commit();
		sortApplications(sortType);
	}

	/**
	 * Sorts the drawer by name, by launch count or by last launch, most first; ties keep the order
	 * by name.
	 */
	private void sortApplications(final int sortType) {
		final HashMap<String, AppStat> appStats = getAppStats();
		// Notifications are held back so that the two sorts cause one redraw, by the
		// notifyDataSetChanged at the end.
		mAdapter.setNotifyOnChange(false);
		// The name pass always runs first; ArrayAdapter.sort uses the stable Collections.sort, so
		// the second pass keeps name order among equal values.
		mAdapter.sort(new Comparator<ApplicationInfo>() {
			public int compare(ApplicationInfo a, ApplicationInfo b) {
				return a.title.toString().compareToIgnoreCase(b.title.toString());
			}
		});
		if (sortType != AppDrawerSortView.SORT_ALPHABET) {
			// reverseOrder puts larger values first. Example: with counts A 3, B none, C 3, the
			// result is A, C, B, because an application without stats counts as 0.
			mAdapter.sort(Collections.reverseOrder(new Comparator<ApplicationInfo>() {
				public int compare(ApplicationInfo a, ApplicationInfo b) {
					return Long.compare(getValue(a), getValue(b));
				}

				private long getValue(ApplicationInfo info) {
					AppStat appStat = appStats.get(info.intent.getComponent().getPackageName());
					if (appStat == null) {
						return 0;
					}
					// SORT_POPULAR ranks by launch count; any other non-alphabet type ranks by the
					// time of the last launch.
					return sortType == AppDrawerSortView.SORT_POPULAR ? appStat.getCount() : appStat.getUpdated_at();
				}
			}));
		}
		mAdapter.notifyDataSetChanged();
	}

	void setItemInfo(ItemInfo itemInfo) {
		mItemInfo = itemInfo;
	}

	/**
	 * The label and icon dialog of the application dropped on the icon zone: OK stores the label,
	 * Gallery picks an image for its custom icon.
	 */
	void showIconDialog() {
		final ApplicationInfo info = (ApplicationInfo) mItemInfo;
		View view = getLayoutInflater().inflate(R.layout.rename_folder, null);
		final EditText label = (EditText) view.findViewById(R.id.folder_name);
		// The field starts with the current label so that OK with no edit keeps it.
		label.setText(info.title);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_icon_title).setView(view)
				.setPositiveButton(R.string.val_custom_icon_dialog_ok_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The new label is stored through LauncherModel and the grid redrawn; the
						// list is not re-sorted, so the new name takes its place at the next sort.
						info.title = label.getText().toString();
						LauncherModel.updateItem(Launcher.this, info);
						mAdapter.notifyDataSetChanged();
					}
				}).setNeutralButton(R.string.val_gallery_view, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
						pickImage.setType("image/*");
						// The chosen image arrives in onActivityResult under REQUEST_PICK_ICON.
						startActivityForResult(pickImage, REQUEST_PICK_ICON);
					}
				}).setNegativeButton(R.string.val_custom_icon_dialog_cancel_btn, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data changes nothing.
		if (requestCode == REQUEST_PICK_ICON && resultCode == RESULT_OK && data != null) {
			try {
				ApplicationInfo info = (ApplicationInfo) mItemInfo;
				// The picked image is redrawn at the launcher's icon size before it is used.
				info.icon = Utilities.createIconThumbnail(new BitmapDrawable(getResources(),
						BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()))), this);
				// Marking the icon as custom makes updateItem store its bytes with the row.
				info.iconType = ApplicationInfo.ICON_TYPE_CUSTOM;
				LauncherModel.updateItem(this, info);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU_TITLES.length; i++) {
			// Each item's id and order are its index into MENU_TITLES and MENU_ACTIVITIES.
			menu.add(0, i, i, MENU_TITLES[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help is started through showHelp so that it gets the not-first-time extra.
		if (MENU_ACTIVITIES[item.getItemId()] == HelpActivity.class) {
			showHelp(false);
		} else {
			startActivity(new Intent(this, MENU_ACTIVITIES[item.getItemId()]));
		}
		return true;
	}

	/**
	 * Opens the application tapped in the drawer and counts the launch.
	 */
	public void onClick(View v) {
		ApplicationInfo info = (ApplicationInfo) v.getTag();
		// The intent built by LauncherModel carries FLAG_ACTIVITY_NEW_TASK and
		// FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
		startActivity(info.intent);
		updateApplicationsAdapter(info.intent.getComponent().getPackageName());
	}

	/**
	 * A long press on an application of the drawer drags it to the zones; one on the gesture widget
	 * opens the wallpaper chooser.
	 */
	public boolean onLongClick(View v) {
		if (v.getTag() instanceof ApplicationInfo) {
			// The tag set in getView is the dragged item; the drawer closes while the drag runs,
			// and onDropCompleted opens it again when no zone accepts.
			mDragger.startDrag(v, this, v.getTag(), DragController.DRAG_ACTION_COPY);
			mDrawer.close();
		} else {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), getString(R.string.chooser_wallpaper)));
		}
		return true;
	}

	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	/**
	 * A drop outside the zones opens the drawer again.
	 */
	public void onDropCompleted(View target, boolean success) {
		// Only an unaccepted drop reopens the drawer; after an accepted one it stays closed.
		if (!success) {
			mDrawer.open();
		}
	}

	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {

		ApplicationsAdapter() {
			// The resource id is 0 because getView inflates its own layout.
			super(Launcher.this, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo info = getItem(position);
			// A recycled view is reused as it is, without a new inflate.
			TextView textView = (TextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.application_boxed, parent, false));
			Font font = Font.getInstance(Launcher.this);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
			textView.setText(info.title);
			textView.setTextColor(font.textColor);
			textView.setTextSize(font.textSize);
			textView.setTypeface(font.typeface);
			// Tag and listeners are set on each bind, so a recycled view always refers to the item
			// now at this position.
			textView.setTag(info);
			textView.setOnClickListener(Launcher.this);
			textView.setOnLongClickListener(Launcher.this);
			return textView;
		}
	}
}
