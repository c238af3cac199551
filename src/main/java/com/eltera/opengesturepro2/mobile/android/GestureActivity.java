/*
 * Shows a gesture overlay and launches the action tied to a drawn gesture. Stored gestures are
 * loaded from GestureDao into a GestureStore; onGesturePerformed takes the best prediction and, if
 * its score reaches the sensitivity threshold, parses its name as the gesture id, opens that
 * action and finishes, otherwise a dialog offers to save the gesture through AddGestureActivity.
 * With a "gesture_id" extra the screen instead draws that stored gesture. The layout slides in on
 * create and out on Back, with the direction kept in xValue and yValue, when the animation
 * preference is on.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;

import java.util.ArrayList;

public class GestureActivity extends Activity implements OnGestureListener, OnGesturePerformedListener {

	/* Codes for operations that we start as subactivities */
	private static final int REQUEST_CREATE_ACTION = 1;
	/**
	 * A REQUEST_PICK_ACTION result goes to addAction, which starts the chosen flow with
	 * REQUEST_CREATE_ACTION; that result saves the action for the pending gesture.
	 */
	private static final int REQUEST_PICK_ACTION = 7;

	private static final int MENU_GESTURE_ADD = Menu.FIRST;
	private static final int MENU_GESTURE_LIST = Menu.FIRST + 1;
	private static final int DIALOG_GESTURE_NOT_EXIST = 0;

	private GestureOverlayView mGestureOverlayView;
	private GestureStore mGestureStore;
	/**
	 * Gesture waiting for its action; cleared once created in the DAO or when an unknown request
	 * code returns.
	 */
	private OgGesture mOgGesture;
	private GestureDao mGestureDao;
	private Bundle mBundle;
	private SharedPreferences mSharedPreferences;
	private int mGestureMatchThreshold;
	/**
	 * Last drawn gesture, kept so the dialog's Yes button can hand it to AddGestureActivity.
	 */
	private Gesture mGesture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			mBundle = getIntent().getExtras();
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.gestures);
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			// Rotation 0 is treated as portrait and only chooses the slide direction.
			int orientationMode = display.getOrientation();

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
			
			mGestureOverlayView = (GestureOverlayView) findViewById(R.id.gesture_overlay);
			mGestureOverlayView.addOnGestureListener(GestureActivity.this);
			mGestureOverlayView.addOnGesturePerformedListener(GestureActivity.this);
			mGestureOverlayView.setGestureColor(Color.WHITE);
			// With multiple strokes the overlay waits the 1000 ms fade offset after the last
			// stroke before reporting a gesture, so multi-stroke shapes are recognised as one;
			// strokes shorter than 20 pixels are ignored.
			mGestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
			mGestureOverlayView.setGestureStrokeSquarenessTreshold(0.0f);
			mGestureOverlayView.setGestureStrokeLengthThreshold(20);
			mGestureOverlayView.setFadeOffset(1000);

			mGestureDao = GestureDao.getInstance(getApplicationContext());
			mGestureStore = new GestureStore();

			/*
			 * Calculate gesture process behavior
			 */
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			// Stored as a string and parsed; prediction scores at or above it count as a match.
			mGestureMatchThreshold = Integer.valueOf(preference.getString(getString(R.string.key_sensitivity_level),
					getString(R.string.val_default_sensitivity)));

			mGestureStore.setSequenceType(GestureStore.SEQUENCE_INVARIANT);
			// The DAO fills the store and returns the one used by recognize, replacing the field.
			mGestureStore = mGestureDao.loadGestures(mGestureStore);

			// Detail mode: redraws a saved gesture instead of waiting for input.
			if (mBundle != null && mBundle.containsKey("gesture_id")) {
				/*
				 * Show gesture details with its animation
				 */
				OgGesture ogGesture = mGestureDao.getGestureById(mBundle.getInt("gesture_id"));
				Gesture gesture = new Gesture();

				ArrayList<float[]> gestureCoordinates = ogGesture.getCoordinates();
				int sizeOfGestureCoordinates = gestureCoordinates.size();

				for (int i = 0; i < sizeOfGestureCoordinates; i++) {
					// Each float array holds one stroke's coordinates.
					GestureStroke stroke = OgGesture.getStroke(gestureCoordinates.get(i));
					gesture.addStroke(stroke);
				}
				mGestureOverlayView.setGesture(gesture);
				
				// Detail mode slides down from one layout height above; otherwise the layout comes
				// from below and the left at rotation 0, or below and the right at any other
				// rotation.
				xValue = 0;
				yValue = -1;
				findViewById(R.id.gesture_title).setVisibility(View.GONE);
			} else {
				/*
				 * Hide the header title until the slide-in animation ends
				 */
				((TextView) findViewById(R.id.header_title)).setText(getString(R.string.application_name));
				// Revealed by the slide-in's end listener, or at once below when animation is off.
				findViewById(R.id.header_title).setVisibility(View.GONE);

				xValue = orientationMode == PORTRAIT_ORIENTATION ? -1 : 1;
				yValue = 1;
			}

			mLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
			if (mSharedPreferences.getBoolean(getString(R.string.key_gesture_animation), true)) {
				TranslateAnimation show = new TranslateAnimation(Animation.RELATIVE_TO_SELF, xValue, Animation.RELATIVE_TO_SELF , 0,
						Animation.RELATIVE_TO_SELF, yValue, Animation.RELATIVE_TO_SELF, 0);
				show.setDuration(600);
				show.setAnimationListener(new AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.header_title).setVisibility(View.VISIBLE);
					}
				});
				mLayout.startAnimation(show);
			} else {
				findViewById(R.id.header_title).setVisibility(View.VISIBLE);
			}
		} catch (OutOfMemoryError exception) {
			System.exit(0);
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final int PORTRAIT_ORIENTATION = 0;
	private RelativeLayout mLayout;
	private float xValue, yValue;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mSharedPreferences.getBoolean(getString(R.string.key_gesture_animation), true)) {
				// Reverses the slide-in, moving the layout from its place back to the xValue,
				// yValue offset.
				TranslateAnimation hide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, xValue,
						Animation.RELATIVE_TO_SELF, 0 , Animation.RELATIVE_TO_SELF, yValue);
				hide.setDuration(500);
				hide.setAnimationListener(new AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						finish();
					}
				});
				mLayout.startAnimation(hide);
			} else {
				finish();
			}
			// The activity is finished only when the hide animation ends, not here.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_GESTURE_ADD, 0, R.string.menu_add_gesture);
		menu.add(0, MENU_GESTURE_LIST, 1, R.string.menu_manage_gesture);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Both items open another screen and close this one.
		switch (item.getItemId()) {
			case MENU_GESTURE_ADD:
				Intent addGestureIntent = new Intent(GestureActivity.this, AddGestureActivity.class);
				GestureActivity.this.startActivity(addGestureIntent);
				finish();
				break;
			case MENU_GESTURE_LIST:
				Intent listGestureIntent = new Intent(GestureActivity.this, GesturesListActivity.class);
				GestureActivity.this.startActivity(listGestureIntent);
				finish();
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// A null result, such as a cancelled pick, changes nothing and keeps any pending
			// gesture.
			if (data != null) {
				switch (requestCode) {
					case REQUEST_CREATE_ACTION:
						if (mOgGesture != null) {
							// The DAO returns the new row id as a long; it links the returned
							// action to the gesture, and the screen closes only if saving
							// succeeds.
							int id = (int) mGestureDao.create(mOgGesture);
							mOgGesture = null;
							boolean isSave = Action.saveGestureAction(id, GestureActivity.this, false, data);
							if (isSave) {
								finish();
							}
						}
						break;
					case REQUEST_PICK_ACTION:
						addAction(data);
						break;
					default:
						mOgGesture = null;
				}
			}
		} catch (OutOfMemoryError exception) {
			System.exit(0);
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void addAction(Intent data) {
		try {
			String shortcutsName = this.getResources().getString(R.string.group_applications);
			String shortcut = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			
			// Picking the applications group opens the system activity picker over launcher apps;
			// any other choice is started as the shortcut intent itself.
			if (shortcutsName != null && shortcutsName.equals(shortcut)) {
				Intent pickAppIntent = new Intent(Intent.ACTION_MAIN, null);
				pickAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				Intent shortcutIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				shortcutIntent.putExtra(Intent.EXTRA_INTENT, pickAppIntent);
				startActivityForResult(shortcutIntent, REQUEST_CREATE_ACTION);
			} else {
				/*
				 * Redirect the contacts shortcut to this app's own
				 * ContactsActivity
				 */
				if (data != null) {
					if (data.getComponent() != null) {
						if ("com.android.contacts".equalsIgnoreCase(data.getComponent().getPackageName())) {
							if ("com.android.contacts.ContactShortcut".equalsIgnoreCase(data.getComponent().getClassName())) {
								// The system contact shortcut is redirected to this package's
								// ContactsActivity.
								data.setComponent(new ComponentName("com.eltera.opengesturepro2.mobile.android",
										"com.eltera.opengesturepro2.mobile.android.ContactsActivity"));
							}
						}
					}
				}
				startActivityForResult(data, REQUEST_CREATE_ACTION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// References are dropped before the superclass teardown.
		mLayout = null;
		mBundle = null;
		mGestureDao = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only onGesturePerformed matters; these stroke-level callbacks are required by
	 * OnGestureListener and do nothing.
	 */
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
	}

	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		try {
			mGesture = gesture;
			((TextView) this.findViewById(R.id.gesture_title)).setText(R.string.msg_gesture_thinking);
			// Predictions come sorted by score, highest first, so the first is the best match.
			ArrayList<Prediction> prediction = mGestureStore.recognize(gesture);
			Prediction result = null;
			if (prediction != null) {
				if (prediction.size() > 0) {
					result = prediction.get(0);
				}
			}
			// A threshold of 3 rejects a score of 2.9 and accepts 3.0; an empty or null prediction
			// list counts as no match.
			if (result != null && result.score >= mGestureMatchThreshold) {
				// Store entry names are parsed as gesture ids; a non-numeric name throws and is
				// caught below.
				int gestureId = Integer.parseInt(result.name);
				Action.openApplicationIntent(gestureId, GestureActivity.this);
				GestureActivity.this.finish();
			} else {
				// The title goes back to waiting so another attempt can be drawn behind the
				// dialog.
				showDialog(DIALOG_GESTURE_NOT_EXIST);
				((TextView) this.findViewById(R.id.gesture_title)).setText(R.string.msg_gesture_waiting);
			}
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// showDialog builds this dialog once and reuses it; the Yes handler reads mGesture
			// when clicked, so it always sends the latest drawn gesture.
			case DIALOG_GESTURE_NOT_EXIST:
				dialog = new AlertDialog.Builder(GestureActivity.this).setMessage(getString(R.string.val_ga_dialog_title))
						.setPositiveButton(R.string.val_label_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked OK so do some stuff */
								AddGestureActivity.sLoadIntentData = true;
								Intent addGesture = new Intent(GestureActivity.this.getApplicationContext(),
										AddGestureActivity.class);
								// The drawn gesture travels as a Parcelable extra under the
								// ACTION_ATTACH_DATA key.
								addGesture.putExtra(Intent.ACTION_ATTACH_DATA, mGesture);
								startActivity(addGesture);
								finish();
							}
						}).setNegativeButton(R.string.val_label_no, new DialogInterface.OnClickListener() {
							// No only dismisses the dialog, leaving the overlay open for another
							// try.
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
							}
						}).create();
				break;
		}
		return dialog;
	}

}
