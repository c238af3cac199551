/*
 * Exercises the launcher home screen under Robolectric, sending touches through the window's decor
 * view. It covers workspace paging kept in step with the lava selector, clamping of screen
 * indices, and the gesture widget's recognition, swipe isolation and long press. It also covers
 * the drawer's labels, taps and sort orders, drag and drop onto the gesture and icon zones, the
 * options menu, first-run help, the downward-swipe preference, and package removal and addition.
 * Helpers find views and their window coordinates, and read private fields of the selector by
 * reflection.
 */
package com.eltera.opengesturepro2.mobile.android;

import static com.eltera.opengesturepro2.mobile.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.AppStatDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Set;

/** The home screen: workspace, lava selector, gesture widget, app drawer, zones and menu. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * This is the launcher intent of the app installed before each test; it is the app dragged,
     * tapped and removed below.
     */
    private Intent mail;

    @Before
    public void setUp() throws Exception {
        reset();
        mail = installApp("com.example.mail", "Mail");
    }

    /**
     * Reads a private int field by reflection. The tests use it for the selector's mSelectedScreen
     * and mScreenCount.
     */
    private static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }

    /**
     * Gives the centre of a view in window coordinates, the same frame used by events sent to the
     * decor view.
     */
    private static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static GestureWidgetArea widget(Launcher launcher) {
        Workspace workspace = launcher.findViewById(R.id.workspace);
        // The widget is the first child of the middle screen: childCount / 2, which is index 2 of
        // the default 5.
        return (GestureWidgetArea) ((android.view.ViewGroup) workspace.getChildAt(workspace.getChildCount() / 2)).getChildAt(0);
    }

    /** Draws on the widget, in window coordinates; the first tap makes it take gestures. */
    private static void drawOnWidget(Launcher launcher, float[][] shape) {
        int[] location = new int[2];
        widget(launcher).getLocationInWindow(location);
        // A first tap inside the widget, 150,100 from its corner, makes it take gestures. The L is
        // then drawn 40,30 from the same corner at scale 1.1.
        tap(root(launcher), location[0] + 150, location[1] + 100);
        draw(root(launcher), points(shape, location[0] + 40, location[1] + 30, 1.1f));
    }

    private static View drawerItem(Launcher launcher, String label) {
        SlidingDrawer drawer = launcher.findViewById(R.id.drawer);
        // Opens the drawer and idles so the grid lays out its children. Only children already laid
        // out are searched, and a missing label throws.
        drawer.open();
        idle(1);
        GridView grid = launcher.findViewById(R.id.all_apps);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (label.equals(((TextView) grid.getChildAt(i)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no " + label + " in the drawer");
    }

    /** Long-presses the drawer's app and drags it, with the finger, to the point. */
    private static void drag(Launcher launcher, String label, float[] to) {
        float[] from = center(drawerItem(launcher, label));
        long down = SystemClock.uptimeMillis();
        // DOWN at the item's centre, then an idle before the moves so queued work can run after
        // the press. The moves pass through the start point and then the target, and UP is sent at
        // the target.
        root(launcher).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        idle(1);
        for (float[] point : new float[][]{from, to}) {
            root(launcher).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, point[0], point[1], 0));
        }
        root(launcher).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        idle(1);
    }

    private static String labelAt(Launcher launcher, int position) {
        ListAdapter adapter = ((GridView) launcher.findViewById(R.id.all_apps)).getAdapter();
        // Reads the label from the drawer adapter's current order rather than from a view.
        return ((ApplicationInfo) adapter.getItem(position)).title.toString();
    }

    @Test
    public void homeScreenSwitchesScreensWithLavaSelectorAndSwipeInStep() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        Workspace workspace = launcher.findViewById(R.id.workspace);
        LavaSelectorView lava = launcher.findViewById(R.id.gesture_lava_selector);
        int width = workspace.getWidth();
        // There are five screens, and the workspace starts on the middle one, so the scroll is 2 ×
        // width.
        assertEquals(5, workspace.getChildCount());
        assertEquals(2 * width, workspace.getScrollX());

        // A right-to-left drag of 200 px moves one screen on, to index 3, and the selector's
        // selection follows.
        draw(root(launcher), new float[]{250, 40, 200, 40, 150, 40, 100, 40, 50, 40});
        assertEquals(3 * width, workspace.getScrollX());
        assertEquals(3, field(lava, "mSelectedScreen"));

        // A tap at x 73 on the selector jumps straight to screen 0.
        draw(lava, new float[]{73, 30, 73, 30});
        assertEquals(0, workspace.getScrollX());
        assertEquals(0, field(lava, "mSelectedScreen"));

        // After the screen count is set to "3", pause and resume rebuild the workspace with three
        // screens and update the selector's count.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_screen_count), "3").commit();
        controller.pause().resume();
        assertEquals(3, workspace.getChildCount());
        assertEquals(3, field(lava, "mScreenCount"));
    }

    @Test
    public void lavaHandleReleasedPastTheLastSegmentShowsTheLastScreen() {
        Launcher launcher = startLauncher();
        Workspace workspace = launcher.findViewById(R.id.workspace);
        // Releasing at x 247 shows screen 4, the last of five.
        draw(launcher.findViewById(R.id.gesture_lava_selector), new float[]{247, 30, 247, 30});
        assertEquals(4 * workspace.getWidth(), workspace.getScrollX());
    }

    @Test
    public void aSkinPackageThatIsGoneFallsBackToTheAppsOwnLook() {
        // The stored skin names a package that is not installed. The widget background still
        // resolves, and the custom-icon option reports true.
        app().getSharedPreferences(app().getString(R.string.val_shared_preferences), Context.MODE_PRIVATE).edit()
                .putString(app().getString(R.string.key_skin), "com.example.gone").commit();
        startLauncher();
        assertNotNull(Skin.getInstance(app()).getDrawableByName("gesture_widget_bg"));
        assertTrue(Skin.getInstance(app()).isCustomIconSelected());
    }

    @Test
    public void snapToScreenStaysWithinTheScreens() {
        Workspace workspace = startLauncher().findViewById(R.id.workspace);
        // Out-of-range indices are clamped: 9 lands on the last screen (4) and -1 on the first.
        workspace.snapToScreen(9);
        assertEquals(4 * workspace.getWidth(), workspace.getScrollX());
        workspace.snapToScreen(-1);
        assertEquals(0, workspace.getScrollX());
    }

    @Test
    public void gestureWidgetOpensStoredGestureCountsTheLaunchAndOffersToAddUnknownOnes() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        // A stats row for the app already exists at this point, so the baseline count is read, not
        // assumed. Pause and resume then run before the widget is used.
        int launches = AppStatDao.getInstance(app()).getAppStats().get(0).getCount();
        controller.pause().resume();

        drawOnWidget(launcher, L_AGAIN);
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        // A recognised gesture adds exactly one to the app's launch count.
        assertEquals(launches + 1, AppStatDao.getInstance(app()).getAppStats().get(0).getCount());

        drawOnWidget(launcher, Z_SHAPE);
        assertNull(nextStarted());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent add = nextStarted();
        assertEquals(AddGestureActivity.class.getName(), add.getComponent().getClassName());
        assertNotNull(add.getParcelableExtra(Intent.ACTION_ATTACH_DATA));
    }

    @Test
    public void gestureOnTheWidgetIsNotTakenAsASwipe() {
        Launcher launcher = startLauncher();
        Workspace workspace = launcher.findViewById(R.id.workspace);
        int scroll = workspace.getScrollX();
        int[] location = new int[2];
        widget(launcher).getLocationInWindow(location);
        // After the activating tap, a right-to-left drag with a 4 px wobble is drawn across the
        // widget's height band. The workspace must not scroll, although a similar drag scrolled a
        // screen in the first test.
        tap(root(launcher), location[0] + 150, location[1] + 100);
        draw(root(launcher), new float[]{250, location[1] + 100, 200, location[1] + 104, 150, location[1] + 100,
                100, location[1] + 104, 50, location[1] + 100});
        assertEquals(scroll, workspace.getScrollX());
    }

    @Test
    public void longPressOnTheWidgetOpensTheWallpaperChooser() {
        Launcher launcher = startLauncher();
        float[] at = center(widget(launcher));
        // Activating tap first. Then a new DOWN, and a MOVE stamped 1100 ms later that shifts only
        // 4 px, counts as a long press and opens a chooser for ACTION_SET_WALLPAPER.
        tap(root(launcher), at[0], at[1]);
        long down = SystemClock.uptimeMillis();
        root(launcher).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root(launcher).dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_MOVE, at[0] + 4, at[1], 0));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void appDrawerShowsAppsOpensAndCountsATapAndKeepsItsSortOrder() throws Exception {
        installApp("com.example.calc", "Calc");
        // The stored text colour is applied to drawer labels, and each item shows its icon above
        // the text (compound drawable index 1).
        app().getSharedPreferences(app().getString(R.string.val_shared_preferences), Context.MODE_PRIVATE).edit()
                .putInt(app().getString(R.string.key_text_color), Color.YELLOW).commit();
        Launcher launcher = startLauncher();
        assertEquals("Calc", labelAt(launcher, 0));
        assertEquals("Mail", labelAt(launcher, 2));
        TextView mailItem = (TextView) drawerItem(launcher, "Mail");
        assertEquals(Color.YELLOW, mailItem.getCurrentTextColor());
        assertNotNull(mailItem.getCompoundDrawables()[1]);

        // A tap starts the app and records one launch.
        mailItem.performClick();
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        assertEquals(1, AppStatDao.getInstance(app()).getAppStats().get(0).getCount());

        AppDrawerSortView sortView = launcher.findViewById(R.id.app_drawer_sort_view);
        // A tap at x 200 on the sort view selects SORT_POPULAR. That puts Mail, the only app
        // launched, first and stores the choice, which a newly started launcher then keeps.
        draw(sortView, new float[]{200, 30, 200, 30});
        assertEquals("Mail", labelAt(launcher, 0));
        assertEquals(AppDrawerSortView.SORT_POPULAR, app().getSharedPreferences(app().getString(R.string.val_shared_preferences),
                Context.MODE_PRIVATE).getInt(app().getString(R.string.key_appgrid_sort_type), -1));
        assertEquals("Mail", labelAt(startLauncher(), 0));
    }

    @Test
    public void sortOrdersFallBackToNamesWithoutCountsAndOnTies() throws Exception {
        installApp("com.example.calc", "Calc");
        installApp("com.example.notes", "Notes");
        Launcher launcher = startLauncher();
        // With no launch counts, popular order falls back to names, so Calc comes first.
        launcher.sortAppDrawer(AppDrawerSortView.SORT_POPULAR);
        assertEquals("Calc", labelAt(launcher, 0));

        // Mail is launched, then Notes 5 ms later, so their times differ. Popular order breaks the
        // tie by name (Mail, Notes, then Calc with no launches), while recent order puts the later
        // launch, Notes, first.
        launcher.updateApplicationsAdapter("com.example.mail");
        Thread.sleep(5);
        launcher.updateApplicationsAdapter("com.example.notes");
        launcher.sortAppDrawer(AppDrawerSortView.SORT_POPULAR);
        assertEquals("Mail", labelAt(launcher, 0));
        assertEquals("Notes", labelAt(launcher, 1));
        assertEquals("Calc", labelAt(launcher, 2));
        launcher.sortAppDrawer(AppDrawerSortView.SORT_RECENT);
        assertEquals("Notes", labelAt(launcher, 0));
        assertEquals("Mail", labelAt(launcher, 1));
    }

    @Test
    public void appDroppedOnTheGestureZoneOpensAddGestureForIt() {
        Launcher launcher = startLauncher();
        // Dropping an app on the gesture zone opens AddGestureActivity with app_name and the app's
        // launch intent.
        drag(launcher, "Mail", center(launcher.findViewById(R.id.gesture_zone)));
        Intent add = nextStarted();
        assertEquals(AddGestureActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Mail", add.getStringExtra("app_name"));
        assertEquals(mail.getComponent(), ((Intent) add.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());
    }

    @Test
    public void dropOutsideTheZonesOpensNothingAndGivesTheAppBack() {
        Launcher launcher = startLauncher();
        // A drop at 160,150, outside both zones, starts nothing. The drawer stays open and the
        // item becomes visible again.
        drag(launcher, "Mail", new float[]{160, 150});
        assertNull(nextStarted());
        assertTrue(((SlidingDrawer) launcher.findViewById(R.id.drawer)).isOpened());
        assertEquals(View.VISIBLE, drawerItem(launcher, "Mail").getVisibility());
    }

    @Test
    public void appDroppedOnTheIconZoneGetsANewLabelAndAGalleryIcon() throws Exception {
        Launcher launcher = startLauncher();
        // Dropping on the icon zone opens a rename dialog filled with the current label, and OK
        // saves the new label "Post".
        drag(launcher, "Mail", center(launcher.findViewById(R.id.icon_zone)));
        EditText label = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.folder_name);
        assertEquals("Mail", label.getText().toString());
        label.setText("Post");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertNotNull(drawerItem(launcher, "Post"));

        drag(launcher, "Post", center(launcher.findViewById(R.id.icon_zone)));
        // A second drop, answered with the neutral button, asks for an image through
        // ACTION_GET_CONTENT. A 20×20 PNG written to the files directory is returned as a file
        // URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(1);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = new File(app().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // After a restart, the item has the custom icon type, shows that same drawable object, and
        // the stored model item has an icon.
        Launcher restarted = startLauncher();
        TextView postItem = (TextView) drawerItem(restarted, "Post");
        ApplicationInfo post = (ApplicationInfo) postItem.getTag();
        assertEquals(ApplicationInfo.ICON_TYPE_CUSTOM, post.iconType);
        assertSame(post.icon, postItem.getCompoundDrawables()[1]);
        assertNotNull(LauncherModel.getItemById(app(), post.id).icon);
    }

    @Test
    public void optionsMenuOpensItsScreens() {
        Launcher launcher = startLauncher();
        Class<?>[] screens = {AddGestureActivity.class, GesturesListActivity.class, PreferencesActivity.class,
                DeviceHealthActivity.class, HelpActivity.class};
        Intent started = null;
        for (int i = 0; i < screens.length; i++) {
            // Menu items 0 to 4 open the five screens in order.
            shadowOf(launcher).clickMenuItem(i);
            started = nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Help opened from the menu carries key_is_first_time false, unlike the help opened at
        // start-up.
        assertFalse(started.getBooleanExtra(app().getString(R.string.key_is_first_time), true));
    }

    @Test
    public void helpOpensOnStartUntilItsBoxIsTicked() {
        Robolectric.buildActivity(Launcher.class).setup();
        // The first start opens help with key_is_first_time true. Clicking its show_help box stops
        // it from opening on the next start.
        Intent help = nextStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra(app().getString(R.string.key_is_first_time), false));

        Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.show_help).performClick();
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(nextStarted());
    }

    @Test
    public void downwardSwipeOpensWhatItsPreferenceNames() {
        Launcher launcher = startLauncher();
        // A downward swipe of 65 px at x 40 opens PhoneSettingsActivity by default.
        float[] swipe = {40, 10, 40, 30, 40, 50, 40, 75};
        draw(root(launcher), swipe);
        assertEquals(PhoneSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The preference is changed without a restart and the next swipe follows it, so it is read
        // at swipe time.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_down_swipe), DeviceHealthActivity.class.getName()).commit();
        draw(root(launcher), swipe);
        assertEquals(DeviceHealthActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void removedAppLeavesWithItsGestureAndCountsAndAnAddedOneShowsUp() throws Exception {
        Launcher launcher = startLauncher();
        // Two gestures belong to the mail app and one to a contact.
        storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        storeGesture(points(Z_SHAPE, 60, 60, 1.5f), mail);
        int kept = storeGesture(points(L_SHAPE, 60, 60, 1.5f), new Intent(app(), ContactsActivity.class)
                .putExtra("name", "Alice").putExtra("number", "555 0101").putExtra("_id", 1));
        // The app is removed from the package manager and the removal broadcast is sent. Its
        // drawer entry, its actions, both of its gestures and all launch stats go, and only the
        // contact's gesture remains.
        shadowOf(app().getPackageManager()).removeActivity(mail.getComponent());
        shadowOf(app().getPackageManager()).removePackage("com.example.mail");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        idle(1);
        assertEquals(1, ((GridView) launcher.findViewById(R.id.all_apps)).getAdapter().getCount());
        assertNull(ActionDao.getInstance(app()).getActionByAppName("Mail"));
        Set<OgGesture> left = GestureDao.getInstance(app()).getGestures("U");
        assertEquals(1, left.size());
        assertEquals(kept, left.iterator().next().getId());
        assertNull(AppStatDao.getInstance(app()).getAppStats());

        // Installing an app and sending the add broadcast puts it into the live drawer, at
        // position 1 here.
        installApp("com.example.notes", "Notes");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        idle(1);
        assertEquals("Notes", labelAt(launcher, 1));
    }
}
