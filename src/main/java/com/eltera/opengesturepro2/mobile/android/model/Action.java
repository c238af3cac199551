/*
 * Stores the action tied to one gesture and turns Android intents into a form that can be stored,
 * then back again. saveGestureAction takes the intent returned by a picker and unwraps shortcut
 * intents. It builds a call, view or launch intent, stores it as a URI string in the action record
 * through ActionDao and, for a new assignment, writes a PNG picture of the gesture and launches
 * the action. openApplicationIntent reads the record by gesture id, rebuilds the intent from that
 * URI and starts it. BundleToHashMap and HashMapToBundle move intent extras to and from a map that
 * holds Intent values as URI strings.
 */
package com.eltera.opengesturepro2.mobile.android.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.Toast;

import com.eltera.opengesturepro2.mobile.android.Launcher;
import com.eltera.opengesturepro2.mobile.android.R;
import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Class for gesture action this class provide an functionality to manage data
 * and objects
 */
public class Action {
    private int id;
    private String appName;
    /**
     * Set from the contact's "_id" extra when the action is a phone call.
     */
    private int imageId;
    private String _class;
    private String _action;
    private String _package;
    /**
     * Holds the "tel:" data string in the phone-call case.
     */
    private String data;
    private int gestureId;
    /**
     * saveGestureAction always sets this to "U".
     */
    private String type;
    private int action_id;
    /**
     * URI string made by Intent.toURI(), which openApplicationIntent parses back with
     * Intent.getIntent.
     */
    private String intent;
    /**
     * Extras in the form BundleToHashMap builds, with Intent values held as URI strings.
     */
    private HashMap<String, ?> intent_data;

    public int getId() {
        return id;
    }

    public void setId(int _id) {
        id = _id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String _app) {
        appName = _app;
    }

    public String get_class() {
        return _class;
    }

    public void set_class(String __class) {
        _class = __class;
    }

    public String get_package() {
        return _package;
    }

    public void set_package(String __package) {
        _package = __package;
    }

    public String get_action() {
        return _action;
    }

    public void set_action(String __action) {
        _action = __action;
    }

    public String getData() {
        return data;
    }

    public void setData(String _data) {
        data = _data;
    }

    public int getGestureId() {
        return gestureId;
    }

    public void setGestureId(int _gestureId) {
        gestureId = _gestureId;
    }

    public String getType() {
        return type;
    }

    public void setType(String _type) {
        type = _type;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int _image_id) {
        imageId = _image_id;
    }

    public int getAction_id() {
        return action_id;
    }

    public void setAction_id(int action_id) {
        this.action_id = action_id;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public HashMap<String, ?> getIntentData() {
        return intent_data;
    }

    public void setIntentData(HashMap<String, ?> extras) {
        this.intent_data = extras;
    }

    /**
     * Hands the map to OgGesture.serializeObject, so a null map gives null rather than a byte
     * array.
     */
    public static byte[] serializeIntentData(HashMap<?, ?> obj)
            throws Exception {
        byte[] bytes = OgGesture.serializeObject(obj);
        return bytes;

    }

    /**
     * Reverses serializeIntentData, and null bytes give null. The cast checks only that the object
     * is a HashMap, so any other stored object throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, ?> deserializeIntentData(byte[] byteArray)
            throws Exception {
        HashMap<String, ?> extras = (HashMap<String, ?>) OgGesture
                .deserializeObject(byteArray);
        return extras;
    }

    /**
     * Return HashMap<String,?> of Constant intent extras data
     */
    public static HashMap<String, ?> BundleToHashMap(Bundle bundle,
                                                     Context cntxt) throws Exception {
        // An Intent cannot go into the map as it is, so each Intent is swapped for its toURI()
        // string. The EXTRA_INTENT value becomes one string, and the keys named by the
        // key_parcelable_array_list and key_parcelable_array resources become String arrays with
        // one URI per element. Every other value is copied as it is.
        Set<String> keys = bundle.keySet();
        HashMap<String, Object> map = new HashMap<String, Object>();

        for (String key : keys) {
            // Keys whose value is null are dropped, so they are missing when HashMapToBundle
            // rebuilds the bundle.
            if (bundle.get(key) != null) {
                if (Intent.EXTRA_INTENT.equals(key)) {
                    Intent extraIntent = (Intent) bundle.get(key);
                    map.put(key, extraIntent.toURI());
                } else if (cntxt.getString(R.string.key_parcelable_array_list)
                        .equals(key)) {
                    ArrayList<Parcelable> list = bundle
                            .getParcelableArrayList(key);
                    String[] strings = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        // Each element is cast to Intent, so any other Parcelable under this key
                        // throws ClassCastException.
                        Intent intent = (Intent) list.get(i);
                        strings[i] = intent.toURI();

                    }
                    map.put(key, strings);
                } else if (cntxt.getString(R.string.key_parcelable_array)
                        .equals(key)) {
                    Parcelable[] array = (Parcelable[]) bundle.get(key);
                    String[] strings = new String[array.length];
                    for (int i = 0; i < array.length; i++) {
                        Intent intent = (Intent) array[i];
                        strings[i] = intent.toURI();
                    }
                    map.put(key, strings);
                } else
                    map.put(key, bundle.get(key));
            }
        }
        return map;
    }

    /**
     * Return Bundle of Intent extras data
     */

    public static Bundle HashMapToBundle(HashMap<String, ?> map, Context cntxt)
            throws Exception {
        // The order of the checks matters. Strings are CharSequences, and arrays and lists are
        // Serializable, so the CharSequence and Serializable branches come after every other one.
        Set<String> keys = map.keySet();
        // The runtime type of each value picks the matching Bundle put method. The URI strings
        // that BundleToHashMap made are parsed back into Intent objects here.
        Bundle bundle = new Bundle();
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) map.get(key));
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) map.get(key));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) map.get(key));
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) map.get(key));
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) map.get(key));
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) map.get(key));
            } else if (value instanceof Character) {
                bundle.putChar(key, (Character) map.get(key));
            } else if (value instanceof char[]) {
                bundle.putCharArray(key, (char[]) map.get(key));
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) map.get(key));
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) map.get(key));
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) map.get(key));
            } else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[]) map.get(key));
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) map.get(key));
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) map.get(key));
            } else if (value instanceof Short) {
                bundle.putShort(key, (Short) map.get(key));
            } else if (value instanceof short[]) {
                bundle.putShortArray(key, (short[]) map.get(key));
            } else if (value instanceof SparseArray<?>) {
                bundle.putSparseParcelableArray(key,
                        (SparseArray<Parcelable>) map.get(key));
            } else if (value instanceof String) {
                if (Intent.EXTRA_INTENT.equals(key)) {
                    // The string is the URI that BundleToHashMap made with toURI().
                    Intent extraIntent = Intent.getIntent(map.get(key).toString());
                    bundle.putParcelable(key, extraIntent);
                } else
                    bundle.putString(key, (String) map.get(key));
            } else if (value instanceof String[]) {
                // A String array under either resource-named key holds intent URIs. It becomes an
                // ArrayList or an array of Intents again, matching the form the key had before
                // BundleToHashMap.
                if (cntxt.getString(R.string.key_parcelable_array_list)
                        .equals(key)) {
                    String[] mArray = (String[]) value;
                    ArrayList<Parcelable> mlist = new ArrayList<Parcelable>();
                    for (String url : mArray) {
                        mlist.add(Intent.getIntent(url));
                    }
                    bundle.putParcelableArrayList(key, mlist);
                } else if (cntxt.getString(R.string.key_parcelable_array)
                        .equals(key)) {

                    String[] mArray = (String[]) value;
                    Parcelable[] list = new Parcelable[mArray.length];
                    for (int i = 0; i < mArray.length; i++) {
                        list[i] = Intent.getIntent(mArray[i]);
                    }
                    bundle.putParcelableArray(key, list);
                } else
                    bundle.putStringArray(key, (String[]) map.get(key));
            } else if (value instanceof ArrayList<?>) {
                ArrayList<?> list = (ArrayList<?>) value;
                // Only the first element decides the list type. An empty list, or one that starts
                // with something other than an Integer or a String, is left out of the bundle.
                if (list.size() > 0) {
                    if (list.get(0) instanceof Integer)
                        bundle.putIntegerArrayList(key,
                                (ArrayList<Integer>) value);
                    else if (list.get(0) instanceof String)
                        bundle.putStringArrayList(key, (ArrayList<String>) value);
                }
            } else if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) map.get(key));
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) map.get(key));
            }
        }
        return bundle;
    }

    /**
     * Open application associated with gesture
     */
    public static void openApplicationIntent(int gestureId, Context context)
            throws Exception {
        // Finds the record saved for the gesture and rebuilds its intent from the stored URI. It
        // shows a toast before starting the activity, so any failure in startActivity comes after
        // the message.
        ActionDao actionDao = ActionDao.getInstance(context);
        Action action = actionDao.getActionByGestureId(gestureId);
        String msg = context.getString(R.string.msg_app_launching);
        // create intent object
        Intent intent = Intent.getIntent(action.getIntent());
        // A call intent gets the calling message in place of the launching one. For a contact
        // named Ann the toast reads the calling text, then " Ann...".
        if (Intent.ACTION_CALL.equalsIgnoreCase(intent.getAction())) {
            msg = context.getString(R.string.msg_num_calling);
        }
        msg = msg + " " + action.getAppName();
        Toast.makeText(context, msg + "...", Toast.LENGTH_SHORT).show();
        context.startActivity(intent);
        // Only intents with an explicit component carry a package name, so only those are reported
        // to the launcher's applications adapter.
        if (intent.getComponent() != null) {
            Launcher.getLauncher().get()
                    .updateApplicationsAdapter(intent.getComponent()
                            .getPackageName());
        }
    }

    /**
     * Save action associated to gesture in DB
     */
    public static boolean saveGestureAction(int gesture_id, Context context,
                                            boolean isUpdate, Intent data) throws Exception {
        // Returns false when data is null, and nothing is saved. Otherwise it returns true after
        // an update, or after a new assignment with a nonzero gesture id.
        boolean retval = false;
        if (data != null) {
            boolean isIntentData = false;
            ActionDao actionDao = ActionDao.getInstance(context);
            Action action = new Action();
            Intent mIntent = null;
            ComponentName cname = null;
            // On an update the stored record is reused. Its package, action and class are cleared,
            // so values from the old target do not stay when the new intent takes a branch that
            // leaves them unset.
            if (isUpdate) {
                action = actionDao.getActionByGestureId(gesture_id);
                action.set_package("");
                action.set_action("");
                action.set_class("");
            }

            // A result with no component but with an EXTRA_SHORTCUT_INTENT extra is a shortcut.
            // Its wrapped intent is used from here on, and the shortcut name is copied onto that
            // intent and taken as the app name.
            if (data.getComponent() == null
                    && data.getExtras() != null
                    && data.getExtras().containsKey(
                    Intent.EXTRA_SHORTCUT_INTENT)) {
                mIntent = (Intent) data.getExtras().getParcelable(
                        Intent.EXTRA_SHORTCUT_INTENT);
                if (mIntent != null && mIntent.getComponent() != null)
                    cname = mIntent.getComponent();
                if (data.getExtras().containsKey(Intent.EXTRA_SHORTCUT_NAME)) {
                    mIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, data
                            .getExtras().getString(Intent.EXTRA_SHORTCUT_NAME));
                    action.setAppName(data.getExtras().getString(
                            Intent.EXTRA_SHORTCUT_NAME));
                }
                // continue with the intent wrapped by the shortcut
                data = mIntent;
            } else {
                mIntent = data;// data is straight intent
                cname = data.getComponent();
            }

            // A gesture id of 0 skips this branch even when a component is known.
            if (cname != null && gesture_id != 0) {
                // A "number" extra marks a picked contact. The action becomes a phone call named
                // by the "name" extra.
                if (data.getExtras() != null
                        && data.getExtras().containsKey("number")) {
                    // contact number given as key and value: create a call intent
                    mIntent = new Intent();
                    mIntent.setAction(Intent.ACTION_CALL);
                    action.setAppName(data.getExtras().getString("name").trim());
                    action.setImageId(data.getExtras().getInt("_id"));
                    action.setIntentData(null);
                    // A number of " 555 " is trimmed, which gives the data string "tel: 555", with
                    // a space after the colon.
                    mIntent.setData(Uri.parse("tel: "
                            + data.getExtras().getString("number").trim()));
                    action.setData(mIntent.getDataString());
                } else {
                    // for other application
                    PackageManager packageManager = context.getPackageManager();
                    // getActivityInfo throws NameNotFoundException for a component that is not
                    // installed, and that exception leaves this method.
                    ActivityInfo mInfo = packageManager.getActivityInfo(cname,
                            0);
                    if (mInfo != null) {
                        // if short cut comes
                        if (data.getExtras() != null
                                && data.getExtras().containsKey(
                                Intent.EXTRA_SHORTCUT_NAME)) {
                            action.setAppName(data.getExtras().getString(
                                    Intent.EXTRA_SHORTCUT_NAME));
                        } else {
                            // With no shortcut name, the app label from the package manager
                            // becomes the name.
                            ApplicationInfo info = packageManager
                                    .getApplicationInfo(mInfo.packageName, 0);
                            action.setAppName(packageManager.getApplicationLabel(
                                    info).toString());
                            action.setIntentData(null);

                        }
                        // Class and package are saved only when the activity info was found.
                        action.set_class(cname.getClassName());
                        action.set_package(mInfo.packageName);
                    }
                }
            } else if (data.getExtras() != null && data.getType() == null
                    && data.getData() != null
                    && Intent.ACTION_VIEW.equalsIgnoreCase(data.getAction())) {
                // for any url comes from action_view intent
                mIntent = new Intent();
                // A view intent with a data URI and no MIME type, such as a web link, is kept as a
                // fresh ACTION_VIEW intent carrying only that URI.
                mIntent.setAction(Intent.ACTION_VIEW);
                action.setAppName(data
                        .getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                action.setIntentData(null);
                mIntent.setData(data.getData());
            } else if (data.getType() != null) {
                // for any file or content with a mime type
                action.setAppName(data
                        .getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                action.setIntentData(null);
            }
            action.setGestureId(gesture_id);
            action.setType("U");
            // startActivity from a Context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
            // setFlags replaces every flag the intent had before.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This URI string is what openApplicationIntent later parses to launch the action.
            action.setIntent(mIntent.toURI());
            if (isIntentData && data.getExtras() != null) {
                action.setIntentData(Action.BundleToHashMap(data.getExtras(),
                        context));
            }
            // Falls back to the shortcut name when no branch above set an app name.
            if (action.getAppName() == null && data.getExtras() != null) {
                action.setAppName(data.getExtras().getString(
                        Intent.EXTRA_SHORTCUT_NAME));
            }
            // A new assignment creates the record, then draws the gesture's strokes into a small
            // picture.
            if (!isUpdate) {
                actionDao.create(action);
                GestureDao gestureDao = GestureDao.getInstance(context);
                OgGesture gesture = gestureDao.getGestureById(gesture_id);
                Gesture mGesture = new Gesture();
                // Each float[] is one stroke, turned into a GestureStroke by OgGesture.getStroke.
                ArrayList<float[]> list = gesture.getCoordinates();
                for (int i = 0, count = list.size(); i < count; i++)
                    mGesture.addStroke(OgGesture.getStroke(list.get(i)));
                // Generate Image of gesture
                Bitmap bitmap = mGesture.toBitmap(64, 64, 5, Color.BLACK);
                if (bitmap != null) {
                    // The file is named after the gesture id in app-private storage, so gesture 7
                    // is written to "7.png".
                    OutputStream fOut = context.openFileOutput(gesture_id
                            + ".png", Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    // Frees the bitmap's pixel memory once the PNG has been written.
                    bitmap.recycle();
                }
            } else {
                actionDao.update(action);
                retval = true;
            }
            Toast.makeText(context,
                    context.getString(R.string.msg_gesture_assigned) + " "
                            + action.getAppName(), Toast.LENGTH_SHORT)
                    .show();

            // a newly assigned gesture also opens its action right away
            if (gesture_id != 0 && !isUpdate) {
                // Starting the action here also shows the launch toast, after the assignment toast
                // above.
                openApplicationIntent(gesture_id, context);
                retval = true;
            }
            if (isUpdate) {
                retval = true;
            }
        }
        return retval;
    }
}
