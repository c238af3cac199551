package com.eltera.opengesturepro2.mobile.android.util;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;

/**
 * Gesture overlay of the add and display screens; it can also show a stored gesture as a display
 * that takes no new strokes.
 */
public class CustomOverlayView extends GestureOverlayView {

	public CustomOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the gesture once the view is laid out, so that it is centred; with isDisplay true the
	 * overlay stops taking strokes and keeps it.
	 */
	public void setGesture(final Gesture gesture, boolean isDisplay) {
		// A disabled overlay takes no new strokes.
		setEnabled(!isDisplay);
		// Posted so that it runs after the view has been laid out and the gesture can be centred.
		post(new Runnable() {
			public void run() {
				setGesture(gesture);
			}
		});
	}
}
