/*
 * Provides a launcher widget where the user draws a gesture. On the first touch it creates a
 * GestureOverlayView for multi-stroke input and listens to it. When a gesture is performed, it is
 * matched against a GestureStore from GestureDao. If the best score reaches the sensitivity
 * preference, the application stored under that gesture id is opened. Otherwise a dialog offers to
 * add the gesture through AddGestureActivity. Status text in the static sGestureTitle is drawn at
 * a fixed point and moves between waiting and thinking. Workspace.sIsGestureWidget is true only
 * while a stroke is in progress.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Represents Gesture Widget area. Loads gestures on creation.
 */
public class GestureWidgetArea extends FrameLayout implements
	OnGestureListener, OnGesturePerformedListener
{
	boolean mTouchEnd = false;
	private static final int DIALOG_GESTURE_NOT_EXIST = 1;

	/** Touchable area for gesture on the screen. */
	private GestureOverlayView mGestureOverlayView;
	/** Gesture built here and passed to {@link AddGestureActivity}. */
	private Gesture mGesture;
	/**
	 * Set once the current stroke moves more than 3 px on either axis. A long click can then no
	 * longer fire for that stroke.
	 */
	private boolean mMove;
	private float mTouchPosX;
	private float mTouchPosY;
	/**
	 * True once the long click has fired for the current stroke; onGestureStarted resets it.
	 */
	private boolean mPromptDelete;
	/**
	 * Anchor of the status text, chosen by orientation in onFinishInflate.
	 */
	private int mX = 0;
	private int mY = 0;
	/**
	 * Becomes true when the overlay is created on the first touch; from then on a focus gain
	 * resets the title to waiting.
	 */
	private boolean isOverlayLoaded = false;

	private Paint textPaint;
	private Context mContext;
	public static final int MODE_DRAW = 1;
	private GestureDao mGestureDao;
	/**
	 * Static, so every instance shares and draws the same status text.
	 */
	public static String sGestureTitle;
	/**
	 * Minimum Prediction.score that counts as a match. It is parsed from a string preference, so a
	 * non-integer value throws and is caught by the surrounding handler.
	 */
	private int mGestureMatchThreshold;
	/**
	 * When true, the next recognition drops the cached store and reloads it.
	 */
	public static boolean sIsGestureAdded = false;
	/**
	 * Weakly held, so the store can be collected under memory pressure; onGesturePerformed reloads
	 * it when get() returns null.
	 */
	private WeakReference<GestureStore> mGestureStore;
	
	/**
	 * When set, the next focus change skips the title reset and clears this flag.
	 */
	public static boolean sIsApplicationShortcut = false;

	public GestureWidgetArea(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public GestureWidgetArea(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		try
		{
			// A skin drawable takes priority, and the bundled resource is used only when the skin
			// has none.
			Skin mSkin = Skin.getInstance(mContext);
			Drawable mGestureAreaBg = mSkin
				.getDrawableByName("gesture_widget_bg");

			if (mGestureAreaBg != null)
			{
				setBackgroundDrawable(mGestureAreaBg);
			}
			else
			{
				setBackgroundDrawable(mContext.getResources().getDrawable(
					R.drawable.gesture_widget_bg));
			}

			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

			mGestureMatchThreshold = Integer
				.valueOf(prefs
					.getString(
						mContext.getString(R.string.key_sensitivity_level),
						mContext.getString(R.string.val_default_sensitivity)));

			mGestureDao = GestureDao.getInstance(mContext
				.getApplicationContext());
			// A new empty store is wrapped and handed to loadGestures, and the returned reference
			// replaces the field.
			mGestureStore = new WeakReference<GestureStore>(new GestureStore());
			// Load all gestures
			mGestureStore = mGestureDao.loadGestures(mGestureStore);
			
			sGestureTitle = getResources().getString(
				R.string.msg_gesture_tap_activate);
			
			// The paint centers text, so mX is the horizontal middle of the title: 160 in portrait
			// and 220 in landscape, with y at 30 in both.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				mX = 160;
				mY = 30;
			}
			else
			{
				mX = 220;
				mY = 30;
			}

			textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(16);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);
		}
		catch (OutOfMemoryError ex)
		{
			// An OutOfMemoryError during setup ends the process.
			System.exit(0);
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Any call that does not take this branch clears sIsApplicationShortcut, so the flag
		// suppresses at most one focus gain.
		if (hasWindowFocus && !sIsApplicationShortcut)
		{
			if (this.isOverlayLoaded)
			{
				sGestureTitle = getResources().getString(
					R.string.msg_gesture_waiting);
			}
			invalidate();
		}
		else
		{
			sIsApplicationShortcut = false;
		}

		super.onWindowFocusChanged(hasWindowFocus);

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawText(sGestureTitle, mX, mY, textPaint);
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event)
	{
		// Offsets from the point saved in onGestureStarted. For example, a start at (100,50) and
		// an event at (104,50) give DeltaX = -4, so mMove becomes true and no long click follows
		// for this stroke.
		float DeltaY = this.mTouchPosY - event.getY();
		float DeltaX = this.mTouchPosX - event.getX();
		// A press held over 1000 ms without moving turns into a long click on the launcher, and it
		// fires only once per stroke. Movement counts when either axis moves more than 3 px from
		// the start point.
		if (!this.mPromptDelete && !this.mMove
			&& (event.getEventTime() - event.getDownTime()) > 1000)
		{
			mGestureOverlayView.invalidate();
			this.mPromptDelete = true;
			Launcher.getLauncher().get()
				.onLongClick(GestureWidgetArea.this);
		}
		else if ((DeltaY < -3 || DeltaY > 3) || (DeltaX < -3 || DeltaX > 3))
		{
			this.mMove = true;
		}
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event)
	{
		Workspace.sIsGestureWidget = false;
		sGestureTitle = getResources().getString(R.string.msg_gesture_waiting);
		invalidate();
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event)
	{
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event)
	{
		this.invalidate();
		// Per-stroke state starts over, so each new stroke can fire its own long click.
		this.mPromptDelete = false;
		this.mMove = false;
		Workspace.sIsGestureWidget = true;
		this.mTouchPosX = event.getX();
		this.mTouchPosY = event.getY();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		try
		{
			// When a match opens an application, the title stays at thinking until the next focus
			// gain resets it.
			sGestureTitle = getResources().getString(
				R.string.msg_gesture_thinking);
			Workspace.sIsGestureWidget = false;

			Prediction bestPrediction = null;

			if (sIsGestureAdded)
			{
				// Clearing the weak reference makes get() below return null, which forces a reload
				// that picks up the newly added gesture.
				mGestureStore.clear();
				sIsGestureAdded = false;
			}

			// A local holds the store while it is used, so it is not cleared between check and use.
			GestureStore store = mGestureStore.get();
			if (store == null)
			{
				// The threshold is re-read only on this reload path, so a changed sensitivity
				// setting takes effect when the store is reloaded.
				mGestureStore = mGestureDao.loadGestures(mGestureStore);
				store = mGestureStore.get();

				SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
				mGestureMatchThreshold = Integer.valueOf(prefs.getString(
					mContext.getString(R.string.key_sensitivity_level),
					mContext.getString(R.string.val_default_sensitivity)));
			}

			// If even the reload yields no store, this call throws and the catch block below puts
			// the title back to waiting.
			ArrayList<Prediction> predictions = store.recognize(
				gesture);

			if (predictions != null)
			{
				if (predictions.size() > 0)
				{
					// GestureStore.recognize returns predictions sorted by descending score, so
					// the first one is the best.
					bestPrediction = predictions.get(0);
				}
			}

			// Example: with a threshold of 3, a score of 2.5 shows the add dialog and a score of
			// 4.1 opens the application. Prediction names are parsed as integer gesture ids, and a
			// non-numeric name throws into the catch block.
			if (bestPrediction != null
				&& bestPrediction.score >= mGestureMatchThreshold)
			{
				// Requested gesture exists.
				int gestureId = Integer.valueOf(bestPrediction.name);

				Action.openApplicationIntent(gestureId, mContext);
			}
			else
			{
				// User may want to add gesture.
				mGesture = gesture;
				ShowDialog(DIALOG_GESTURE_NOT_EXIST);
				sGestureTitle = getResources().getString(
					R.string.msg_gesture_waiting);
			}
			invalidate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			sGestureTitle = getResources().getString(
				R.string.msg_gesture_waiting);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			// The overlay is created lazily and only once, on the first touch.
			if (!isOverlayLoaded)
			{
				isOverlayLoaded = true;

				sGestureTitle = getResources().getString(
					R.string.msg_gesture_waiting);

				Skin skin = Skin.getInstance(mContext);
				mGestureOverlayView = new GestureOverlayView(mContext);

				mGestureOverlayView
					.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
				mGestureOverlayView.setGestureStrokeSquarenessTreshold(0);
				mGestureOverlayView.setGestureStrokeLengthThreshold(20);
				mGestureOverlayView.setFadeOffset(1500);
				mGestureOverlayView.addOnGestureListener(this);
				mGestureOverlayView.addOnGesturePerformedListener(this);

				int gestureStrokeColor = skin
					.getColorByName("gesture_stroke");

				// A zero colour from the skin is taken to mean the skin defines none, so the
				// bundled colour is used.
				if (gestureStrokeColor != 0)
				{
					mGestureOverlayView.setGestureColor(gestureStrokeColor);
					mGestureOverlayView
						.setUncertainGestureColor(gestureStrokeColor);
				}
				else
				{
					mGestureOverlayView.setGestureColor(mContext
						.getResources().getColor(R.color.gesture_stroke));
					mGestureOverlayView
						.setUncertainGestureColor(mContext.getResources()
							.getColor(R.color.gesture_stroke));
				}
				addView(mGestureOverlayView);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// The event is not consumed here; the overlay added above receives the touches that
		// follow.
		return false;
	}

	/**
	 * Builds the dialog and shows it at once. Any id other than DIALOG_GESTURE_NOT_EXIST shows
	 * nothing and returns null.
	 */
	protected Dialog ShowDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GESTURE_NOT_EXIST:
				dialog = new AlertDialog.Builder(mContext)
					.setMessage(mContext.getString(R.string.val_ga_dialog_title))
					.setPositiveButton(R.string.val_label_yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(
								DialogInterface dialog,
								int whichButton)
							{
								// Set before starting the activity so AddGestureActivity reads the
								// attached gesture from the intent.
								AddGestureActivity.sLoadIntentData = true;
								Intent intent = new Intent(mContext
									.getApplicationContext(),
									AddGestureActivity.class);
								// The unmatched gesture is Parcelable and travels under the
								// ACTION_ATTACH_DATA key.
								intent
									.putExtra(
										Intent.ACTION_ATTACH_DATA,
										mGesture);
								mContext.startActivity(intent);
								mGesture = null;
							}
						})
					.setNegativeButton(R.string.val_label_no,
						new DialogInterface.OnClickListener()
						{
							// Choosing No only dismisses the dialog; mGesture stays set until the
							// next unmatched gesture replaces it.
							public void onClick(
								DialogInterface dialog,
								int whichButton)
							{

							}
						}).show();
				break;
		}

		return dialog;
	}
}
