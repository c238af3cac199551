package com.eltera.opengesturepro2.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.settings.bluetooth.LocalBluetoothManager;
import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.AppStatDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;
import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** Shared steps of the tests: fresh statics, strokes drawn as a finger draws them, installed apps. */
final class TestSupport {

    static final float[][] L_SHAPE = {{0, 0}, {0, 100}, {100, 100}};
    /** The L drawn again elsewhere, smaller, with each corner a few pixels off. */
    static final float[][] L_AGAIN = {{6, -6}, {-5, 104}, {106, 104}};
    /**
     * Four corners, so three strokes of ten points each.
     */
    static final float[][] Z_SHAPE = {{0, 0}, {100, 0}, {0, 100}, {100, 100}};

    private TestSupport() {
    }

    /** Robolectric gives each test a new application and database; the app's singletons are reset. */
    static void reset() throws Exception {
        setStatic(DatabaseHelper.class, "sInstance", null);
        setStatic(GestureDao.class, "sInstance", null);
        setStatic(ActionDao.class, "sInstance", null);
        setStatic(AppStatDao.class, "sInstance", null);
        setStatic(Skin.class, "mInstance", null);
        setStatic(Font.class, "mInstance", null);
        setStatic(LocalBluetoothManager.class, "sInstance", null);
        // PhoneSettingsActivity keeps its own static copy of the Bluetooth manager, so it is
        // cleared as well.
        setStatic(PhoneSettingsActivity.class, "mLocalBluetoothManager", null);
        Workspace.sIsGestureWidget = false;
        GestureWidgetArea.sIsGestureAdded = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Throws NoSuchFieldException if a field is renamed. setAccessible is needed because the
        // fields are private; null as target works only for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher as the home screen, past its first-start help. */
    static Launcher startLauncher() {
        // Turning off the help display stops the launcher from opening help on start.
        app().getSharedPreferences(app().getString(R.string.val_shared_preferences), Context.MODE_PRIVATE).edit()
                .putBoolean(app().getString(R.string.key_is_help_display), false).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Activities started during launch are discarded so nextStarted sees only those the test
        // causes.
        shadowOf(app()).clearNextStartedActivities();
        return launcher;
    }

    static Intent nextStarted() {
        // Returns null once nothing is left to take; tests rely on that with assertNull.
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle(int seconds) {
        // Advances the main looper's clock and runs what falls due, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The corners joined by straight strokes of ten points each, scaled and moved. */
    static float[] points(float[][] corners, float x, float y, float scale) {
        // Each stroke adds 10 points of 2 floats, and the last corner adds 2 more. L_SHAPE gives 2
        // * 20 + 2 = 42 floats, which is 21 points.
        float[] points = new float[(corners.length - 1) * 20 + 2];
        int n = 0;
        for (int c = 0; c < corners.length - 1; c++) {
            for (int s = 0; s < 10; s++) {
                // s runs 0 to 9, so each stroke's end corner comes as the next stroke's start, and
                // the last corner is added below.
                points[n++] = x + scale * (corners[c][0] + s * (corners[c + 1][0] - corners[c][0]) / 10);
                points[n++] = y + scale * (corners[c][1] + s * (corners[c + 1][1] - corners[c][1]) / 10);
            }
        }
        points[n++] = x + scale * corners[corners.length - 1][0];
        points[n] = y + scale * corners[corners.length - 1][1];
        return points;
    }

    /** Touches the points one by one on the view, as a finger would, then lets the gesture settle. */
    static void draw(View view, float[] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // First point DOWN, last UP, the rest MOVE. With only one point there is a DOWN and no
            // UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i counts floats, so points are 10 ms apart: the k-th point is at down + 10k ms.
            MotionEvent event = MotionEvent.obtain(down, down + i * 5, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets delayed work started by the gesture run before the caller checks.
        idle(3);
    }

    static void tap(View view, float x, float y) {
        // The same point twice makes a DOWN and an UP, 10 ms apart.
        draw(view, new float[]{x, y, x, y});
    }

    /** Stores a gesture of one stroke with its action, as Add gesture does; returns its id. */
    static int storeGesture(float[] points, Intent action) throws Exception {
        int id = storeGestureWithoutAction(points);
        Action.saveGestureAction(id, app(), false, action);
        // Discards any activity started while binding the action, so it does not show up in
        // nextStarted.
        shadowOf(app()).clearNextStartedActivities();
        return id;
    }

    /** Stores a user gesture of one stroke that no action is bound to yet; returns its id. */
    static int storeGestureWithoutAction(float[] points) throws Exception {
        OgGesture gesture = new OgGesture();
        ArrayList<float[]> coordinates = new ArrayList<float[]>();
        coordinates.add(points);
        gesture.setCoordinates(coordinates);
        gesture.setType("U");
        return (int) GestureDao.getInstance(app()).create(gesture);
    }

    /** Installs an application whose launcher activity is package.Main; returns its launch intent. */
    static Intent installApp(String packageName, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // The MAIN/LAUNCHER filter makes package.Main show up in queries for launchable
        // activities.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        return new Intent(Intent.ACTION_MAIN).setComponent(component);
    }
}
