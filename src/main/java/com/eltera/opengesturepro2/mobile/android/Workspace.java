package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The home screens side by side, one shown at a time. A horizontal swipe moves to the next or
 * previous screen and a downward swipe opens what the down-swipe preference names; neither is
 * taken while a gesture is drawn on the gesture widget.
 */
public class Workspace extends ViewGroup {

	/**
	 * Set by GestureWidgetArea while a gesture is drawn on it.
	 */
	static boolean sIsGestureWidget = false;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_SWIPING_DOWN = 2;

	private final int mTouchSlop;
	private int mTouchState = TOUCH_STATE_REST;
	private float mDownX, mDownY;
	private int mCurrentScreen;
	private Launcher mLauncher;
	private LavaSelectorView mLavaSelector;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setup(Launcher launcher, LavaSelectorView lavaSelector) {
		mLauncher = launcher;
		mLavaSelector = lavaSelector;
	}

	/**
	 * Shows the given screen, bounded to the screens there are, and moves the lava selector to it.
	 */
	void snapToScreen(int whichScreen) {
		// Clamped to the screens there are: with 3 screens, 5 gives 2 and -1 gives 0. With no
		// screens it gives 0.
		mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		mLavaSelector.selectScreen(mCurrentScreen);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every screen gets the workspace's own measure specs, so each one is a full page.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			// Screen i spans x from i times the width to i plus 1 times the width; scrolling picks
			// which one is visible.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		// Scrolling again after layout keeps the same screen shown when the width changes.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackTouch(ev);
		// Once a swipe is recognised, the workspace takes the events from its children.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackTouch(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP && mTouchState == TOUCH_STATE_SCROLLING) {
			// A finger that moved left shows the next screen; one that moved right shows the
			// previous.
			snapToScreen(mCurrentScreen + (ev.getX() < mDownX ? 1 : -1));
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mTouchState == TOUCH_STATE_SWIPING_DOWN) {
			mLauncher.openDownSwipe();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mTouchState = TOUCH_STATE_REST;
		}
		return true;
	}

	private void trackTouch(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchState = TOUCH_STATE_REST;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_REST && !sIsGestureWidget) {
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// Mostly horizontal movement beyond the slop scrolls. Only a downward swipe counts, so
			// an upward one is ignored.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				mTouchState = TOUCH_STATE_SCROLLING;
			} else if (dy > mTouchSlop && dy > Math.abs(dx)) {
				mTouchState = TOUCH_STATE_SWIPING_DOWN;
			}
		}
	}
}
