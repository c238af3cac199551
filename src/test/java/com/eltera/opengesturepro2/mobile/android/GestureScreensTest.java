/*
 * Drives the gesture screens under Robolectric. The gesture pad recognises a stored stroke and
 * starts its intent, or offers to add an unknown one. AddGestureActivity goes from a drawing,
 * through the shortcut and app pickers or the contacts screen, to a saved action.
 * GesturesListActivity shows, edits and deletes rows, GestureDisplayActivity replays strokes,
 * ContactsActivity filters a local provider, and PreferencesActivity writes settings that the pad
 * then obeys. setUp resets state, starts the launcher and installs a mail app; tests read each
 * started intent from nextStarted() and confirm what was saved through the DAOs.
 */
package com.eltera.opengesturepro2.mobile.android;

import static com.eltera.opengesturepro2.mobile.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The gesture pad, adding a gesture and its action, and the gesture's settings. */
@RunWith(RobolectricTestRunner.class)
public class GestureScreensTest {

    /**
     * This is the launcher intent of the app installed in setUp, and its component is what a
     * recognised gesture is expected to start.
     */
    private Intent mail;

    @Before
    public void setUp() throws Exception {
        reset();
        startLauncher();
        mail = installApp("com.example.mail", "Mail");
    }

    /**
     * Presses OK on the newest dialog, then idles once so the work its click handler queued has
     * run before the caller looks at started activities.
     */
    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<OgGesture> listedGestures() throws Exception {
        // The joined listing of type-U gestures that have actions. It is cast to ArrayList because
        // the tests index into it.
        return (ArrayList<OgGesture>) GestureDao.getInstance(app()).getGestures(true, "U", true);
    }

    @Test
    public void gesturePadOpensStoredGestureAndOffersToAddUnknownOne() throws Exception {
        storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);

        GestureActivity pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        // L_AGAIN is drawn at another offset and scale than the stored L_SHAPE (30,120 at 1.1
        // against 60,60 at 1.5), and it must still match and start the mail app.
        draw(pad.findViewById(R.id.gesture_overlay), points(L_AGAIN, 30, 120, 1.1f));
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        assertTrue(pad.isFinishing());

        pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        // An unmatched Z starts nothing until the dialog is confirmed. After that,
        // AddGestureActivity receives the drawn gesture as an extra under the ACTION_ATTACH_DATA
        // key.
        draw(pad.findViewById(R.id.gesture_overlay), points(Z_SHAPE, 30, 120, 1.1f));
        assertNull(nextStarted());
        clickPositive();
        Intent add = nextStarted();
        assertEquals(AddGestureActivity.class.getName(), add.getComponent().getClassName());
        assertNotNull(add.getParcelableExtra(Intent.ACTION_ATTACH_DATA));
    }

    @Test
    public void gesturePadMenuOpensAddAndManage() {
        GestureActivity pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        // On the pad menu, Menu.FIRST opens the add screen and Menu.FIRST + 1 opens the gesture
        // list; each item is tried on a freshly built pad.
        shadowOf(pad).clickMenuItem(Menu.FIRST);
        assertEquals(AddGestureActivity.class.getName(), nextStarted().getComponent().getClassName());
        pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        shadowOf(pad).clickMenuItem(Menu.FIRST + 1);
        assertEquals(GesturesListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void addGestureWipesShortStrokeAndRefusesOneAlreadyStored() throws Exception {
        storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        AddGestureActivity add = Robolectric.buildActivity(AddGestureActivity.class).setup().get();
        View overlay = add.findViewById(R.id.add_gesture_overlay);
        Button done = add.findViewById(R.id.add_gesture_done);

        // Three points along one horizontal line, 60 px in all, leave Done disabled; the longer L
        // drawn next enables it.
        draw(overlay, new float[]{100, 100, 130, 100, 160, 100});
        assertFalse(done.isEnabled());

        draw(overlay, points(L_AGAIN, 30, 120, 1.1f));
        assertTrue(done.isEnabled());
        // Done on a drawing that matches a stored gesture shows this toast and starts nothing.
        done.performClick();
        assertEquals("Gesture allready exist.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void addGesturePicksApplicationSavesAndOpensIt() throws Exception {
        AddGestureActivity add = Robolectric.buildActivity(AddGestureActivity.class).setup().get();
        draw(add.findViewById(R.id.add_gesture_overlay), points(L_SHAPE, 60, 60, 1.5f));
        add.findViewById(R.id.add_gesture_done).performClick();

        // With no app preset, Done opens ACTION_PICK_ACTIVITY wrapping ACTION_CREATE_SHORTCUT.
        // Answering with the group_applications label as the shortcut name makes the screen open a
        // second picker for launcher apps instead of saving.
        Intent shortcutPicker = nextStarted();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, shortcutPicker.getAction());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, ((Intent) shortcutPicker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(add).receiveResult(shortcutPicker, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, app().getString(R.string.group_applications)));

        Intent appPicker = nextStarted();
        assertTrue(((Intent) appPicker.getParcelableExtra(Intent.EXTRA_INTENT)).hasCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(add).receiveResult(appPicker, Activity.RESULT_OK, mail);

        // Picking the app saves the gesture with the app's name, starts the app and finishes the
        // add screen.
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        assertEquals("Mail", listedGestures().get(0).getAction().getAppName());
        assertTrue(add.isFinishing());
    }

    @Test
    public void addGestureSendsContactShortcutToContactsAndSavesTheCall() throws Exception {
        AddGestureActivity add = Robolectric.buildActivity(AddGestureActivity.class).setup().get();
        draw(add.findViewById(R.id.add_gesture_overlay), points(L_SHAPE, 60, 60, 1.5f));
        add.findViewById(R.id.add_gesture_done).performClick();
        // A picker result whose component is the contacts shortcut class is sent on to the app's
        // own ContactsActivity rather than saved as it is.
        Intent contactShortcut = new Intent().setComponent(
                new ComponentName("com.android.contacts", "com.android.contacts.ContactShortcut"));
        shadowOf(add).receiveResult(nextStarted(), Activity.RESULT_OK, contactShortcut);

        Intent contacts = nextStarted();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts result carries name, number and _id extras. The saved action dials through
        // ACTION_CALL on "tel: " followed by the number, hence the space after the colon.
        shadowOf(add).receiveResult(contacts, Activity.RESULT_OK, new Intent(contacts)
                .putExtra("name", "Alice").putExtra("number", "555 0101").putExtra("_id", 1));

        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: 555 0101", call.getData().toString());
        assertEquals("Alice", listedGestures().get(0).getAction().getAppName());
    }

    @Test
    public void addGestureForAnAppSavesAtOnceAndShowsAnExistingOne() throws Exception {
        // Because app_name and EXTRA_INTENT are preset, Done saves the gesture at once and starts
        // the app, with no pickers in between.
        Intent forMail = new Intent(app(), AddGestureActivity.class).putExtra("app_name", "Mail")
                .putExtra(Intent.EXTRA_INTENT, mail);
        AddGestureActivity add = Robolectric.buildActivity(AddGestureActivity.class, forMail).setup().get();
        draw(add.findViewById(R.id.add_gesture_overlay), points(L_SHAPE, 60, 60, 1.5f));
        add.findViewById(R.id.add_gesture_done).performClick();
        assertEquals(mail.getComponent(), nextStarted().getComponent());
        int id = listedGestures().get(0).getId();

        // A second launch for an app that already has a gesture shows a dialog. Confirming it
        // opens GestureDisplayActivity with that gesture's id under gesture_id.
        Robolectric.buildActivity(AddGestureActivity.class, forMail).setup();
        clickPositive();
        Intent display = nextStarted();
        assertEquals(GestureDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(id, display.getIntExtra("gesture_id", 0));
    }

    @Test
    public void manageGesturesListsRowsAndOpensTheDisplay() throws Exception {
        int id = storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        storeGesture(points(Z_SHAPE, 60, 60, 1.5f), new Intent(app(), ContactsActivity.class)
                .putExtra("name", "Alice").putExtra("number", "555 0101").putExtra("_id", 1));
        GesturesListActivity list = Robolectric.buildActivity(GesturesListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.gesture_alphabet_list);
        // Both stored gestures get a row. The contact's row is at index 0 although it was stored
        // second.
        assertEquals(2, listView.getChildCount());

        View contactRow = listView.getChildAt(0);
        assertEquals("Alice", ((TextView) contactRow.findViewById(R.id.gesture_name)).getText().toString());
        // The phone field shows the number with a leading space, " 555 0101", so the row prefixes
        // what it was given.
        assertEquals(" 555 0101", ((TextView) contactRow.findViewById(R.id.gesture_phone)).getText().toString());
        assertNotNull(((ImageView) contactRow.findViewById(R.id.gesture_image)).getDrawable());
        View mailRow = listView.getChildAt(1);
        assertEquals("Mail", ((TextView) mailRow.findViewById(R.id.gesture_name)).getText().toString());
        // An app row carries its icon as the image's background and the drawn stroke as a separate
        // image drawable.
        assertNotNull(mailRow.findViewById(R.id.gesture_image).getBackground());
        assertNotNull(((ImageView) mailRow.findViewById(R.id.gesture_stroke_image)).getDrawable());

        // Tapping the icon area opens the display screen with that row's gesture id.
        mailRow.findViewById(R.id.gesture_icon_layout).performClick();
        Intent display = nextStarted();
        assertEquals(GestureDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(id, display.getIntExtra("gesture_id", 0));
    }

    /**
     * Builds the context menu for the first row directly, with menu info for position 0, and fires
     * one item. In the tests below, id 1 edits the action and id 2 deletes the gesture.
     */
    private static void openContextMenuItem(GesturesListActivity list, int itemId) {
        ListView listView = list.findViewById(R.id.gesture_alphabet_list);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, listView, new AdapterView.AdapterContextMenuInfo(listView.getChildAt(0), 0, 0));
        menu.performIdentifierAction(itemId, 0);
    }

    @Test
    public void manageGesturesEditsTheActionAndDeletesTheGesture() throws Exception {
        int id = storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        Intent calc = installApp("com.example.calc", "Calc");
        GesturesListActivity list = Robolectric.buildActivity(GesturesListActivity.class).setup().get();

        // Editing reuses the two pickers from adding. Once Calc is picked, both the first row's
        // label and the stored package change to it.
        openContextMenuItem(list, 1);
        shadowOf(list).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, app().getString(R.string.group_applications)));
        shadowOf(list).receiveResult(nextStarted(), Activity.RESULT_OK, calc);
        ListView listView = list.findViewById(R.id.gesture_alphabet_list);
        assertEquals("Calc", ((GesturesListActivity.GestureInfoListItem) listView.getAdapter().getItem(0)).getText());
        assertEquals(calc.getComponent().getPackageName(), listedGestures().get(0).getAction().get_package());

        // Saving a gesture writes <id>.png into the app's files directory. Deleting must remove
        // that file along with the adapter row and the database row.
        assertTrue(app().getFileStreamPath(id + ".png").exists());
        openContextMenuItem(list, 2);
        assertEquals(0, listView.getAdapter().getCount());
        assertNull(GestureDao.getInstance(app()).getGestureById(id));
        assertFalse(app().getFileStreamPath(id + ".png").exists());
    }

    @Test
    public void gestureDisplayShowsTheStoredStrokesAndLeavesOnBack() throws Exception {
        float[] stroke = points(L_SHAPE, 60, 60, 1.5f);
        int id = storeGesture(stroke, mail);
        GestureDisplayActivity display = Robolectric.buildActivity(GestureDisplayActivity.class,
                new Intent(app(), GestureDisplayActivity.class).putExtra("gesture_id", id)).setup().get();
        // idle(1) lets queued work run before the overlay's gesture is read.
        idle(1);
        GestureOverlayView view = display.findViewById(R.id.gesture_display_view);
        // The first stroke's points come back exactly, with a delta of 0, and the overlay is
        // disabled, so it only shows the gesture and takes no input.
        assertArrayEquals(stroke, view.getGesture().getStrokes().get(0).points, 0);
        assertFalse(view.isEnabled());

        display.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertTrue(display.isFinishing());
    }

    /** The host's contacts provider: two people with a phone each. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Each row is {_id, person, name, number}.
         */
        private static final Object[][] PHONES = {{1, 1, "Alice", "555 0101"}, {2, 2, "Bob", "555 0202"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A URI with a "filter" segment is a name search. It keeps rows whose name starts with
            // the last path segment, ignoring case, and returns {_id, name, number}, with person
            // used as _id. For example, "bo" keeps only the second row. Any other URI returns
            // every row with all four columns.
            boolean people = uri.getPathSegments().contains("filter");
            MatrixCursor cursor = new MatrixCursor(people ? new String[]{"_id", "name", "number"}
                    : new String[]{"_id", "person", "name", "number"});
            for (Object[] phone : PHONES) {
                if (!people) {
                    cursor.addRow(phone);
                } else if (((String) phone[2]).toLowerCase().startsWith(uri.getLastPathSegment().toLowerCase())) {
                    cursor.addRow(new Object[]{phone[1], phone[2], phone[3]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Insert, update and delete change nothing here and report null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsListsPhonesFiltersByNameAndReturnsThePick() {
        // Registers the provider under the authority "contacts", which is where ContactsActivity's
        // queries are answered in this test.
        Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(app(), ContactsActivity.class)).setup().get();
        ListView list = contacts.getListView();
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) contacts.findViewById(R.id.keyword)).setText("bo");
        idle(2);
        // Typing "bo" and idling twice leaves one row.
        assertEquals(1, list.getAdapter().getCount());
        Cursor filtered = ((CursorAdapter) list.getAdapter()).getCursor();
        ((EditText) contacts.findViewById(R.id.keyword)).setText("");
        // Clearing the box must close the cursor the filter had produced.
        assertTrue(filtered.isClosed());
        ((EditText) contacts.findViewById(R.id.keyword)).setText("bo");
        idle(2);
        // Clicking the filtered row ends the screen with RESULT_OK and that contact's name, number
        // and _id as extras.
        shadowOf(list).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        Intent picked = shadowOf(contacts).getResultIntent();
        assertEquals("Bob", picked.getStringExtra("name"));
        assertEquals("555 0202", picked.getStringExtra("number"));
        assertEquals(2, picked.getIntExtra("_id", 0));
    }

    /**
     * Finds the preference row whose key equals the string resource, clicks it and idles. The test
     * fails if no row has that key.
     */
    private static void clickPreference(PreferencesActivity preferences, int keyId) {
        ListView list = preferences.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && app().getString(keyId).equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                idle(1);
                return;
            }
        }
        fail("no preference " + app().getString(keyId));
    }

    /**
     * Picks an entry from the list dialog that the last preference click opened.
     */
    private static void pickListEntry(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(position);
        idle(1);
    }

    @Test
    public void preferencesStoreTheSettingsAndSensitivityChangesWhatThePadAccepts() throws Exception {
        storeGesture(points(L_SHAPE, 60, 60, 1.5f), mail);
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app());

        // Checkbox preferences flip when clicked: the camera setting goes from false to true and
        // the animation setting from true to false. Entry 2 of the down-swipe list stores
        // GestureActivity's class name, and entry 2 of the screen count stores "3".
        clickPreference(preferences, R.string.key_is_gesture_on_camera);
        assertTrue(stored.getBoolean(app().getString(R.string.key_is_gesture_on_camera), false));
        clickPreference(preferences, R.string.key_gesture_animation);
        assertFalse(stored.getBoolean(app().getString(R.string.key_gesture_animation), true));
        clickPreference(preferences, R.string.key_down_swipe);
        pickListEntry(2);
        assertEquals(GestureActivity.class.getName(), stored.getString(app().getString(R.string.key_down_swipe), null));
        clickPreference(preferences, R.string.key_screen_count);
        pickListEntry(2);
        assertEquals("3", stored.getString(app().getString(R.string.key_screen_count), null));

        // Sensitivity uses its own dialog: choosing the "high" option and pressing OK stores
        // val_max_sensitivity.
        clickPreference(preferences, R.string.key_sensitivity_level);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.high).performClick();
        clickPositive();
        assertEquals(app().getString(R.string.val_max_sensitivity),
                stored.getString(app().getString(R.string.key_sensitivity_level), null));

        // At maximum sensitivity, the same L_AGAIN drawing that matched above no longer matches.
        // Nothing starts and the add-gesture dialog is shown instead.
        GestureActivity pad = Robolectric.buildActivity(GestureActivity.class).setup().get();
        draw(pad.findViewById(R.id.gesture_overlay), points(L_AGAIN, 30, 120, 1.1f));
        assertNull(nextStarted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cameraButtonOpensTheGesturePadOnlyWhileItsPreferenceIsOn() {
        // A camera-button broadcast opens the pad only after key_is_gesture_on_camera is set to
        // true.
        Intent cameraButton = new Intent(Intent.ACTION_CAMERA_BUTTON);
        app().sendBroadcast(cameraButton);
        idle(1);
        assertNull(nextStarted());

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.key_is_gesture_on_camera), true).commit();
        app().sendBroadcast(cameraButton);
        idle(1);
        assertEquals(GestureActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void saveGestureActionStoresAnAppAShortcutACallAndALink() throws Exception {
        // Each storeGesture call below uses a different kind of intent, and the saved Action must
        // keep the name, the package or image id, and a parseable intent URI.
        Action app = ActionDao.getInstance(app()).getActionByGestureId(storeGesture(points(L_SHAPE, 0, 0, 1), mail));
        assertEquals("Mail", app.getAppName());
        assertEquals(mail.getComponent(), Intent.parseUri(app.getIntent(), 0).getComponent());

        // For a shortcut result, the name comes from EXTRA_SHORTCUT_NAME and the package from the
        // component of the inner EXTRA_SHORTCUT_INTENT.
        Action shortcut = ActionDao.getInstance(app()).getActionByGestureId(storeGesture(points(L_SHAPE, 0, 0, 1),
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(mail).setAction(Intent.ACTION_VIEW))
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Inbox")));
        assertEquals("Inbox", shortcut.getAppName());
        assertEquals("com.example.mail", shortcut.get_package());

        // For a contact, " Bob " is saved as "Bob" and " 555 0202 " becomes "tel: 555 0202". The
        // _id of 2 becomes the image id.
        Action call = ActionDao.getInstance(app()).getActionByGestureId(storeGesture(points(L_SHAPE, 0, 0, 1),
                new Intent(app(), ContactsActivity.class).putExtra("name", " Bob ").putExtra("number", " 555 0202 ")
                        .putExtra("_id", 2)));
        assertEquals("Bob", call.getAppName());
        assertEquals(2, call.getImageId());
        assertEquals("tel: 555 0202", Intent.parseUri(call.getIntent(), 0).getData().toString());

        // A link shortcut keeps its VIEW action and its data URI.
        Action link = ActionDao.getInstance(app()).getActionByGestureId(storeGesture(points(L_SHAPE, 0, 0, 1),
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")))
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example")));
        Intent linkIntent = Intent.parseUri(link.getIntent(), 0);
        assertEquals("Example", link.getAppName());
        assertEquals(Intent.ACTION_VIEW, linkIntent.getAction());
        assertEquals("http://example.com/", linkIntent.getData().toString());

        // An intent carrying only a MIME type keeps that type.
        Action file = ActionDao.getInstance(app()).getActionByGestureId(storeGesture(points(L_SHAPE, 0, 0, 1),
                new Intent(Intent.ACTION_VIEW).setType("image/png")));
        assertEquals("image/png", Intent.parseUri(file.getIntent(), 0).getType());
    }

    @Test
    public void gestureCoordinatesComeBackAsTheSameStrokes() throws Exception {
        ArrayList<float[]> coordinates = new ArrayList<float[]>();
        coordinates.add(points(L_SHAPE, 0, 0, 1));
        coordinates.add(points(Z_SHAPE, 5, 5, 2));
        // Two strokes serialize and deserialize back as two arrays, and getStroke turns the second
        // one into a stroke with the original points.
        ArrayList<float[]> back = OgGesture.deserializeCoords(OgGesture.serializeCoords(coordinates));
        assertEquals(2, back.size());
        assertArrayEquals(coordinates.get(1), OgGesture.getStroke(back.get(1)).points, 0);
    }
}
