/*
 * Checks the DAO layer against the database Robolectric hosts. With nothing stored, the lookups
 * answer null rather than empty collections. The joined gesture listing drops any gesture that has
 * no action, and deleting a gesture clears its rows from the gestures, actions and action_data
 * tables. Intent extras survive a serialize and deserialize round trip, and repeated launches of
 * one package fold into one statistics row. Each test runs after reset() and builds the state it
 * checks through the shared TestSupport helpers.
 */
package com.eltera.opengesturepro2.mobile.android;

import static com.eltera.opengesturepro2.mobile.android.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureStore;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;

import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.AppStatDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.AppStat;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;
import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules of the DAOs that the gesture and launcher jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * JUnit runs this before every test, so each test starts from what reset() leaves rather than
     * from what the previous test stored.
     */
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void nothingStoredAnswersNullAndLoadsNoGesture() throws Exception {
        GestureDao gestureDao = GestureDao.getInstance(app());
        // With an empty store each DAO lookup returns null, not an empty list, so callers must
        // null-check the result before iterating over it. loadGestures differs: it hands back a
        // store that simply has no entries.
        assertNull(gestureDao.getGestures(true, "U", true));
        assertNull(gestureDao.getGestureById(1));
        assertNull(ActionDao.getInstance(app()).getActionByGestureId(1));
        assertNull(ActionDao.getInstance(app()).getActionByAppName("Mail"));
        assertNull(AppStatDao.getInstance(app()).getAppStats());
        assertTrue(gestureDao.loadGestures(new GestureStore()).getGestureEntries().isEmpty());
    }

    @Test
    public void homeScreenAndGesturePadWorkWithNoGestureStored() {
        // Drawing the whole decor view into a bitmap of its own size runs every child's drawing
        // with no gesture stored; the test passes as long as nothing throws.
        View home = startLauncher().getWindow().getDecorView();
        home.draw(new Canvas(Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888)));

        GestureActivity pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        // Back is delivered straight through onKeyDown. idle(1) then lets queued work run before
        // isFinishing is read.
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertTrue(pad.isFinishing());
    }

    @Test
    public void listJoinLeavesOutGestureWithoutAction() throws Exception {
        startLauncher();
        // The L gets an action for the mail app, while the Z is stored with none, so the Z has no
        // action row for the joined listing to match.
        int withAction = storeGesture(points(L_SHAPE, 60, 60, 1.5f), installApp("com.example.mail", "Mail"));
        storeGestureWithoutAction(points(Z_SHAPE, 60, 60, 1.5f));

        Action action = ActionDao.getInstance(app()).getActionByGestureId(withAction);
        // The action's type is switched to TYPE_DIALOG and saved, yet the listing below still
        // returns it, so the join does not filter on action type.
        action.setType(ActionDao.TYPE_DIALOG);
        ActionDao.getInstance(app()).update(action);

        @SuppressWarnings("unchecked")
        ArrayList<OgGesture> listed = (ArrayList<OgGesture>) GestureDao.getInstance(app()).getGestures(true, "U", true);
        assertEquals(1, listed.size());
        assertEquals(withAction, listed.get(0).getId());
        assertEquals("U", listed.get(0).getType());
        assertEquals("Mail", listed.get(0).getAction().getAppName());
        // getGestures(type) on its own does not join with actions, so both stored gestures come
        // back: 2, against 1 from the joined call.
        assertEquals(2, GestureDao.getInstance(app()).getGestures("U").size());
    }

    @Test
    public void deleteTakesActionRowsAlong() throws Exception {
        startLauncher();
        int id = storeGesture(points(L_SHAPE, 60, 60, 1.5f), installApp("com.example.mail", "Mail"));
        // The store is loaded while the gesture still exists and is then passed back in after the
        // delete. The empty result shows that reloading leaves no entry for a deleted gesture,
        // even in a store that held it.
        GestureStore store = GestureDao.getInstance(app()).loadGestures(new GestureStore());
        GestureDao.getInstance(app()).delete(id);
        assertTrue(GestureDao.getInstance(app()).loadGestures(store).getGestureEntries().isEmpty());

        // Row counts are read straight from the SQLite tables. A delete that left orphan rows in
        // actions or action_data would fail here, even if the DAO lookups looked clean.
        SQLiteDatabase db = DatabaseHelper.getInstance(app()).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "gestures"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "actions"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "action_data"));
    }

    @Test
    public void addApplicationBindsAnAppToAGestureThatHasNoActionYet() throws Exception {
        Intent mail = installApp("com.example.mail", "Mail");
        int id = storeGestureWithoutAction(points(L_SHAPE, 60, 60, 1.5f));

        // addApplication fills in an action for a gesture saved without one. The intent is stored
        // as a URI string and parsed back with Intent.parseUri to compare components.
        ActionDao.getInstance(app()).addApplication(id, app(), mail);
        Action action = ActionDao.getInstance(app()).getActionByGestureId(id);
        assertEquals("Mail", action.getAppName());
        assertEquals(mail.getComponent(), Intent.parseUri(action.getIntent(), 0).getComponent());
    }

    @Test
    public void intentExtrasKeptAsDataComeBackAsIntents() throws Exception {
        Intent mail = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Main");
        String listKey = app().getString(R.string.key_parcelable_array_list);
        Bundle extras = new Bundle();
        extras.putParcelable(Intent.EXTRA_INTENT, mail);
        extras.putParcelableArrayList(listKey, new ArrayList<Parcelable>(Arrays.asList(mail)));
        extras.putString(Intent.EXTRA_SHORTCUT_NAME, "Inbox");

        // The round trip runs Bundle to HashMap, serialized, deserialized, then back to a Bundle.
        // A single Intent extra, a Parcelable list under the app's own key and a plain string must
        // each come back with the same component or value.
        Bundle back = Action.HashMapToBundle(Action.deserializeIntentData(
                Action.serializeIntentData(Action.BundleToHashMap(extras, app()))), app());
        assertEquals(mail.getComponent(), ((Intent) back.getParcelable(Intent.EXTRA_INTENT)).getComponent());
        assertEquals(mail.getComponent(), ((Intent) back.getParcelableArrayList(listKey).get(0)).getComponent());
        assertEquals("Inbox", back.getString(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void launchesOfOnePackageAddUpInOneRow() {
        Launcher launcher = startLauncher();
        Intent mail = installApp("com.example.mail", "Mail");
        // Two launches of the same package must add up in one AppStat row, giving size 1 and count
        // 2.
        launcher.updateApplicationsAdapter(mail.getComponent().getPackageName());
        launcher.updateApplicationsAdapter(mail.getComponent().getPackageName());

        ArrayList<AppStat> stats = AppStatDao.getInstance(app()).getAppStats();
        assertEquals(1, stats.size());
        assertEquals(2, stats.get(0).getCount());
    }
}
