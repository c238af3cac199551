/*
 * Loads a stored gesture by the id in the launching intent's "gesture_id" extra, rebuilds it
 * stroke by stroke, and draws it in white on the overlay view. When the animation preference is on
 * (it defaults to true), the layout slides in over 600 ms and the header title is shown once that
 * ends. Pressing back plays the reverse slide over 500 ms and finishes the activity after it.
 * xValue and yValue are shared by onCreate and onKeyDown, so the exit slide ends at the offset
 * where the entry slide began.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureStroke;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;
import com.eltera.opengesturepro2.mobile.android.util.CustomOverlayView;

import java.util.ArrayList;

/**
 * Shows a gesture in detail.
 */
public class GestureDisplayActivity extends Activity
{
	/**
	 * Read in onCreate and again on back press to decide whether to animate.
	 */
	private SharedPreferences mSharedPreferences;
	private CustomOverlayView mGestureDisplay;
	private LinearLayout mLayout;
	/**
	 * Start offsets of the entry slide, as fractions of the layout's own width and height; the
	 * exit slide ends at them.
	 */
	private float xValue;
	private float yValue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gesture_display);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
			R.layout.header);
		try
		{
			Bundle extras = getIntent().getExtras();
			// Without a "gesture_id" extra, no gesture is loaded and nothing is drawn.
			if (extras != null && extras.containsKey("gesture_id"))
			{
				int gestureId = extras.getInt("gesture_id");

				mGestureDisplay = (CustomOverlayView) findViewById(R.id.gesture_display_view);
				mGestureDisplay.setGestureColor(Color.WHITE);

				mLayout = (LinearLayout) findViewById(R.id.layout_gesture_display_view);

				mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);

				GestureDao gestureDao = GestureDao
					.getInstance(getApplicationContext());

				OgGesture ogGesture = gestureDao.getGestureById(gestureId);

				// Each float[] in the list becomes one GestureStroke through OgGesture.getStroke,
				// so the rebuilt gesture has as many strokes as the list has entries.
				ArrayList<float[]> coordinates = ogGesture
					.getCoordinates();

				Gesture gesture = new Gesture();

				for (int i = 0, count = coordinates.size(); i < count; i++)
				{
					GestureStroke stroke = OgGesture.getStroke(coordinates
						.get(i));
					gesture.addStroke(stroke);
				}
				xValue = 0f;
				// With RELATIVE_TO_SELF, -1 is one full layout height upward, so the layout starts
				// just above its place and slides down to offset 0.
				yValue = -1f;
				mGestureDisplay.setGesture(gesture, true);
				// An unset preference counts as true, so animation is on by default.
				if (mSharedPreferences
					.getBoolean(
						getString(R.string.key_gesture_animation),
						true))
				{
					Animation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, xValue,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, yValue,
						Animation.RELATIVE_TO_SELF, 0);
					anim.setDuration(600);
					anim.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationEnd(Animation arg0)
						{
							// The header title becomes visible only when the entry slide ends.
							findViewById(R.id.header_title).setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0)
						{
						}

						@Override
						public void onAnimationStart(Animation arg0)
						{
						}
					});
					mLayout.startAnimation(anim);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while loading, for example in the DAO lookup, is only logged, and the
			// screen keeps whatever was set up before it.
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (mSharedPreferences
				.getBoolean(
					getString(R.string.key_gesture_animation),
					true))
			{
				// This is the entry slide reversed: it runs from 0 to (xValue, yValue), so the
				// layout moves back up out of view.
				Animation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, xValue,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, yValue);
				anim.setDuration(500);
				anim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation arg0)
					{
						// finish() waits for the end of the exit slide so the slide can be seen.
						finish();
					}

					@Override
					public void onAnimationRepeat(Animation arg0)
					{
					}

					@Override
					public void onAnimationStart(Animation arg0)
					{
					}
				});
				mLayout.startAnimation(anim);
			}
			else
			{
				finish();
			}
			// Back is fully handled in both branches, so the superclass is not called for it.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
