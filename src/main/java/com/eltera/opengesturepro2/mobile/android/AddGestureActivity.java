/*
 * Lets the user draw a gesture and bind it to an app, shortcut or contact, refusing gestures too
 * close to ones already saved. The overlay listener keeps `mGesture` current, and the Done handler
 * `addGesture` compares it with the stored set before choosing a target. It either feeds a
 * supplied intent straight into `onActivityResult` or opens a shortcut picker whose result goes
 * through `addAction`. The gesture is saved through `GestureDao` only when a
 * `REQUEST_CREATE_ACTION` result arrives, and `Action.saveGestureAction` then links it to the
 * returned intent.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.opengesturepro2.mobile.android.dao.ActionDao;
import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;
import com.eltera.opengesturepro2.mobile.android.util.CustomOverlayView;

import java.util.ArrayList;

public class AddGestureActivity extends Activity {

    /**
     * Gestures whose total stroke length is under 120 are discarded in `onGestureEnded` as too
     * short to bind.
     */
    private static final float LENGTH_THRESHOLD = 120.0f;
    /**
     * The result of this request is where the gesture is finally saved; `addGesture` also passes
     * this code to `onActivityResult` directly.
     */
    private static final int REQUEST_CREATE_ACTION = 1;
    /**
     * The result of this request is routed to `addAction`, which starts a second request with
     * `REQUEST_CREATE_ACTION`.
     */
    private static final int REQUEST_PICK_ACTION = 7;
    private static final int DIALOG_GESTURE_EXIST = 1;
    /**
     * Static, so the value is shared by every instance; when true, a gesture passed in the
     * `ACTION_ATTACH_DATA` extra is preloaded onto the overlay.
     */
    public static boolean sLoadIntentData = true;
    /**
     * Replaced in `onCreate` by the resource value; a top recognition score strictly above it
     * counts as a duplicate.
     */
    private int mGestureMatchThreshold=30;
    
    /**
     * The drawn gesture, or null when nothing valid is drawn; it is nulled at each stroke start,
     * on a too-short stroke and once it has been stored.
     */
    private Gesture mGesture;
    private TextView mHeaderTxtv;
    /**
     * Holds the header text that is shown again when the overlay is cleared or a short gesture is
     * rejected.
     */
    private StringBuffer mHeaderMsg;
    private CustomOverlayView mGestureOverlay;
    private View mDoneButton;
    /**
     * Holds the saved gestures loaded from `GestureDao`, used only for the duplicate check in
     * `isGestureExist`.
     */
    private GestureStore mGestureStore;
    private GestureDao mGestureDao;
    /**
     * Id of the gesture already bound to the requested app, handed to `GestureDisplayActivity`
     * from the dialog.
     */
    private int mGestureId;
    private Intent mIntent;
    /**
     * Extras of the launching intent, which may be null; `onCreateDialog` and `addGesture` read
     * `app_name` from it.
     */
    private Bundle mIntentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is only logged, so the steps after the failing one are skipped.
        try {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.gesture_add);
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                    R.layout.header);
            ((TextView) findViewById(R.id.header_title)).setText(getString(R.string.application_name));
            mGestureOverlay = (CustomOverlayView) findViewById(R.id.add_gesture_overlay);
            mHeaderTxtv = (TextView) findViewById(R.id.ag_header);
            mDoneButton = findViewById(R.id.add_gesture_done);
            mGestureStore = new GestureStore();
            mHeaderMsg = new StringBuffer();
            // A resource string that is not an integer throws here and skips the rest of the setup
            // through the catch.
            mGestureMatchThreshold = Integer.parseInt(getString(R.string.val_ad_gesture_match_threshold));
            mGestureDao=GestureDao.getInstance(getApplicationContext());
            mIntent = getIntent();
            mIntentData=mIntent.getExtras();
            mGestureOverlay.addOnGestureListener(new GesturesProcessor());
            mGestureOverlay.setGestureColor(Color.WHITE);
            // Multiple-stroke mode lets several strokes build one gesture, and the zero thresholds
            // make the overlay accept every stroke; the length check is done in `onGestureEnded`
            // instead.
            mGestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
            mGestureOverlay.setGestureStrokeSquarenessTreshold(0);
            mGestureOverlay.setGestureStrokeLengthThreshold(0);
            mGestureOverlay.setFadeOffset(1500);
            mGestureOverlay.setOrientation(GestureOverlayView.ORIENTATION_VERTICAL);
            // There are three entry modes: binding a named app, preloading an attached gesture, or
            // a plain new gesture.
            if(mIntentData != null && mIntentData.containsKey("app_name")){
            	String appName=mIntentData.getString("app_name");
            	mHeaderMsg.append(getString(R.string.msg_header1));
            	mHeaderMsg.append(" ");
            	mHeaderMsg.append(appName);
                mHeaderTxtv.setText(mHeaderMsg.toString());
            	ActionDao actionDao=ActionDao.getInstance(getApplicationContext());
            	Action action=actionDao.getActionByAppName(appName);
                if(action != null){
                    mGestureId = action.getGestureId();
                    // If the app already has an action, the dialog offers to show its gesture
                    // instead of drawing a new one.
                    showDialog(DIALOG_GESTURE_EXIST);
                }
            } else if(sLoadIntentData && mIntentData!=null && mIntentData.containsKey(Intent.ACTION_ATTACH_DATA)){
            	// The message is only stored here, not shown, because the preloaded gesture
            	// occupies the overlay; it appears once the overlay is cleared.
            	mHeaderMsg.append(getString(R.string.msg_header2));
            	mGesture = (Gesture) mIntentData.getParcelable(Intent.ACTION_ATTACH_DATA);
                mGestureOverlay.setGesture(mGesture);
                mDoneButton.setEnabled(true);
            } else{
            	mHeaderMsg.append(getString(R.string.msg_header2));
            	mHeaderTxtv.setText(mHeaderMsg.toString());
            }
            // This is set before loading so that recognition ignores the order in which strokes
            // were drawn.
            mGestureStore.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
            mGestureStore = mGestureDao.loadGestures(mGestureStore);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the drawn gesture across recreation so `onRestoreInstanceState` can redraw it.
        if (mGesture != null) {
            outState.putParcelable("gesture", mGesture);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mGesture = savedInstanceState.getParcelable("gesture");
        if (mGesture != null) {
            mHeaderTxtv.setText("");
            final GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.add_gesture_overlay);
            // Posting defers `setGesture` to the overlay's message queue instead of running it
            // inside the restore callback.
            mGestureOverlay.post(new Runnable() {
                public void run() {
                    overlay.setGesture(mGesture);
                }
            });
            mDoneButton.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results without data, such as a cancelled picker, are ignored and leave `mGesture`
            // as it is.
            if (data!=null) {
                switch (requestCode) {
                    case REQUEST_CREATE_ACTION:
                        if (mGesture != null) {
                        	OgGesture ogGesture =new OgGesture();
                            final ArrayList<float[]> coords =new ArrayList<float[]>();
                            // Each stroke's `points` array holds alternating x and y values and is
                            // stored as one coordinate array per stroke.
                            final ArrayList<GestureStroke> strokes = mGesture.getStrokes();
                            final int count = strokes.size();
                            for(int i=0;i < count;i++){
                            	GestureStroke gestureStroke=strokes.get(i);
                            	coords.add(gestureStroke.points);
                            }
                            ogGesture.setCoordinates(coords);
                            ogGesture.setType("U");
                            // The id returned by the DAO is narrowed to int before it is linked to
                            // the action.
                            int id =(int) mGestureDao.create(ogGesture);
                            // Nulled before linking, so a second result cannot store the same
                            // gesture again.
                            mGesture = null;
                            boolean isSave =Action.saveGestureAction(id,this,false,data);
                            // The activity stays open if linking fails, but the gesture has
                            // already been stored and `mGesture` is null.
                            if(isSave){
                                finish();
                            }
                        }
                        break;
                    case REQUEST_PICK_ACTION:
                        addAction(data);
                        break;
                    default:
                        mGesture = null;
                        break;
                }
            }
        } catch (OutOfMemoryError e) {
            System.exit(0);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This handles the shortcut picker's result. If the user chose the extra "applications" entry
     * added in `addGesture` (matched by its label), a launcher-activity picker opens. Otherwise
     * the returned shortcut intent is started. Both paths report back under
     * `REQUEST_CREATE_ACTION`.
     */
    void addAction(Intent data) {
        try {
            String usrDftFolders = getResources().getString(
                    R.string.group_applications);
            String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            if ((usrDftFolders != null && usrDftFolders.equals(shortcutName))) {
                Intent pickIntent=new Intent(Intent.ACTION_MAIN,null);
                pickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                Intent newIntent=new Intent(Intent.ACTION_PICK_ACTIVITY);
                newIntent.putExtra(Intent.EXTRA_INTENT,pickIntent);
                startActivityForResult(newIntent, REQUEST_CREATE_ACTION);
            } else {
                // contact shortcuts are redirected to this app's own contacts picker
                if(data != null && data.getComponent() != null && "com.android.contacts".equalsIgnoreCase(data.getComponent().getPackageName())
                		&& "com.android.contacts.ContactShortcut".equalsIgnoreCase(data.getComponent().getClassName())){
                    ComponentName cn =new ComponentName("com.eltera.opengesturepro2.mobile.android" ,"com.eltera.opengesturepro2.mobile.android.ContactsActivity");
                    data.setComponent(cn);
                } 
                startActivityForResult(data, REQUEST_CREATE_ACTION);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }   
    }

    /**
     * If the gesture matches a stored one, only a toast is shown. Otherwise it is bound either to
     * the intent supplied in the extras or to a target chosen in a picker. With no gesture, only
     * the result is set to cancelled and the activity stays open.
     */
    public void addGesture(View v) {
        try {
            if (mGesture != null){
                if(isGestureExist(mGesture)){
                    Toast.makeText(this,"Gesture allready exist.", Toast.LENGTH_SHORT).show();
                } else if(mIntentData != null && mIntentData.containsKey(Intent.EXTRA_INTENT)){
                    // This skips the pickers and calls `onActivityResult` directly. The `app_name`
                    // extra is copied in as the shortcut name.
                    Intent intent = (Intent) mIntentData.getParcelable(Intent.EXTRA_INTENT);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mIntentData.getString("app_name"));
                    onActivityResult(REQUEST_CREATE_ACTION , Activity.RESULT_OK, intent);
                }else{
                    // This builds the shortcut picker over `ACTION_CREATE_SHORTCUT`, adding one
                    // custom entry (the applications group label and icon) through the shortcut
                    // name and icon lists.
                    Bundle bundle = new Bundle();
                    Resources r = getResources();
                    ArrayList<String> shortcutNames = new ArrayList<String>();
                    shortcutNames.add(r.getString(R.string.group_applications));
                    bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
                    ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
                    shortcutIcons.add(Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher_application));
                    bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
                    Intent i = new Intent(Intent.ACTION_PICK_ACTIVITY);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                    i.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_shortcut));
                    i.putExtra("is_gesture", true);
                    i.putExtras(bundle);
                    startActivityForResult(i, REQUEST_PICK_ACTION);
                }
            }else {
                setResult(Activity.RESULT_CANCELED);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public void cancelGesture(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void clearGesture(View v) {
        // Passing false clears the overlay without the fade animation.
        mGestureOverlay.clear(false);
        mDoneButton.setEnabled(false);
        mHeaderTxtv.setText(mHeaderMsg.toString());
    }
    
    /**
     * This takes the highest-scoring prediction from the store and compares its score with the
     * threshold. With the threshold at 30, a top score of 31.5 counts as existing, while 30 does
     * not. An empty store, or any exception, gives false.
     */
    private boolean isGestureExist (Gesture gesture){
        boolean isGestureExist =false;
        try{
            ArrayList<Prediction> predictions = mGestureStore.recognize(gesture);
            Prediction prediction =null;
            if(predictions !=null && predictions.size()>0){
                prediction=predictions.get(0);
            }
            if(prediction !=null && prediction.score > mGestureMatchThreshold){
                isGestureExist =true;
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return isGestureExist;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        StringBuffer dialogTitle =new StringBuffer(getString(R.string.val_alert_dialog_title));
        dialogTitle.append(" ");
        dialogTitle.append(mIntentData.getString("app_name"));
        switch (id) {
            case DIALOG_GESTURE_EXIST:
                dialog = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setPositiveButton(R.string.val_alert_dialog_show, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent gestureDisp = new Intent(getApplicationContext(),GestureDisplayActivity.class);
                        gestureDisp.putExtra("gesture_id", mGestureId);
                        // Reset once the id has been copied into the intent extra.
                        mGestureId =0;
                        startActivity(gestureDisp);
                        finish();
                    }
                })
                .setNegativeButton(R.string.val_alert_dialog_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
                break;
        }
        return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    private class GesturesProcessor implements GestureOverlayView.OnGestureListener {

        public void onGestureStarted(GestureOverlayView overlay,
                MotionEvent event) {
            // With multiple strokes, each new stroke invalidates the gesture until
            // `onGestureEnded` takes the accumulated one from the overlay.
            mDoneButton.setEnabled(false);
            mGesture = null;
        }

        public void onGesture(GestureOverlayView overlay, MotionEvent event) {

        }

        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            try {
                mGesture = overlay.getGesture();
                // For example, a total length of 80 clears the overlay and restores the header,
                // while 150 enables Done and blanks the header.
                if (mGesture.getLength() < LENGTH_THRESHOLD) {
                    overlay.clear(false);
                    mHeaderTxtv.setText(mHeaderMsg.toString());
                    mGesture = null;
                } else {
                    mDoneButton.setEnabled(true);
                    mHeaderTxtv.setText("");
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        public void onGestureCancelled(GestureOverlayView overlay,
                MotionEvent event) {

        }
    }
}
