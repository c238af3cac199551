/*
 * Draws a strip of up to six segment bitmaps with a handle the user drags along it, and on release
 * snaps the handle to the nearest segment and tells the Workspace to show that screen.
 * setWorkspace must fix the orientation before layout: portrait lays the bar out along x,
 * otherwise along y. onLayout builds the geometry (centre, selector rectangle, per-segment
 * targets, handle position), and touch and drawing read it, so they assume layout has run. onDraw
 * moves the handle one pixel per frame toward its target and invalidates again until it arrives.
 * The bitmaps are static, so every instance shares the last theme loaded.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LavaSelectorView extends View {
	private static final int PORTRAIT_MODE = 0;
	private static final int MAX_SCREEN_COUNT = 6;
	/**
	 * Inset at each end of the bar axis, and the band at each end where touches are consumed but
	 * do not move the handle.
	 */
	private static final int SELECTOR_PADDING = 14;
	/**
	 * Thickness of the view across the bar; the selector rectangle spans from SEPARATOR_HEIGHT to
	 * this value on that axis.
	 */
	private static final int VIEW_HEIGHT = 55;
	private static final int SEPARATOR_HEIGHT = 5;
	private static Bitmap mBarFirst, mBarLast, mBarMiddle, mBarSpacer, mHandleBitmap;

	private boolean mPortraitMode;
	private int mScreenCount = 5;
	private int mSelectedScreen = 2;
	/**
	 * One handle position per segment on the bar axis, rebuilt by calculateTargets whenever the
	 * selector is measured.
	 */
	private int[] targets;
	private Point mCenter, mHandlePoint;
	private Rect mSelectorRect;
	private boolean mDragging = false;
	/**
	 * Only the target on the bar axis in use is read by onDraw; the other is carried along unused.
	 */
	private int mHandlePointTargetY, mHandlePointTargetX;
	private int mHalfHandleWidth,mHalfHandleHeight;

	private Workspace mWorkspace;

	public LavaSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			// A failure is only printed, so the view keeps whatever bitmaps the static fields
			// already held from an earlier instance.
			setTheme();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setWorkspace(Workspace workspace, int orientation) {
		mWorkspace = workspace;
		// Nothing is re-measured here, so the orientation must be set before the first layout to
		// take effect.
		this.mPortraitMode = orientation == PORTRAIT_MODE;
	}

	public void setScreenCount(int nb) {
		if (nb != mScreenCount) {
			// Clamps the count to 1..MAX_SCREEN_COUNT, then pulls an out-of-range selection back
			// with the fallback.
			if (nb < 1) {
				nb = 1;
			}
			if (nb > MAX_SCREEN_COUNT) {
				nb = MAX_SCREEN_COUNT;
			}
			mScreenCount = nb;
			if (mSelectedScreen >= mScreenCount) {
				mSelectedScreen = getFallbackScreen();
			}

			// Before the first layout mCenter is null, and onLayout will build the geometry from
			// the new count.
			if (mCenter != null) {
				measureSelector();
				invalidate(mSelectorRect);
			}
		}
	}

	/**
	 * An out-of-range selection falls back to mScreenCount / 2 + 1, bounded to the last screen.
	 * With 5 screens that gives index 3; with 1 screen it gives 0.
	 */
	private int getFallbackScreen() {
		return Math.min(mScreenCount / 2 + 1, mScreenCount - 1);
	}

	public void selectScreen(int screen) {
		if (screen != mSelectedScreen) {
			// A negative or too-large index is replaced by the fallback rather than rejected.
			mSelectedScreen = screen < 0 || screen >= mScreenCount ? getFallbackScreen() : screen;
			if (mCenter != null) {
				int sizeBar;
				if (mPortraitMode) {
					// Pitch of one segment plus its spacer; with a 40 px bar and 4 px spacer,
					// screen 2 sits at 88 px past the rectangle edge.
					sizeBar = mBarFirst.getWidth() + mBarSpacer.getWidth();
				} else {
					sizeBar = mBarFirst.getHeight() + mBarSpacer.getHeight();
				}
				mHandlePointTargetY = mSelectedScreen * sizeBar + mSelectorRect.top;
				mHandlePointTargetX = mSelectedScreen * sizeBar + mSelectorRect.left;
				// The handle jumps straight to the target on the bar axis and is centred on the
				// other axis, so onDraw has nothing to animate.
				mHandlePoint = mPortraitMode ? new Point(mHandlePointTargetX, mCenter.y - mHandleBitmap.getHeight() / 2) : new Point(mCenter.x - mHandleBitmap.getWidth() / 2, mHandlePointTargetY);
				invalidate(mSelectorRect);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		int sizeBar;
		if (mPortraitMode) {
			sizeBar = mBarFirst.getWidth() + mBarSpacer.getWidth();
		} else {
			sizeBar = mBarFirst.getHeight() + mBarSpacer.getHeight();
		}
		// Release or cancel snaps even when the finger ended outside the selector.
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			float x = mHandlePoint.x - mSelectorRect.left;
			float y = mHandlePoint.y - mSelectorRect.top;
			float pos = mPortraitMode ? x : y;
			// the closest, bounded to the segments there are
			int closest = Math.max(0, Math.min(Math.round(pos / sizeBar), mScreenCount - 1));
			mDragging = false;
			// Both targets take the same value because onDraw reads only the axis in use.
			mHandlePointTargetX = targets[closest];
			mHandlePointTargetY = targets[closest];
			invalidate(mSelectorRect);

			// The workspace is told at once, not after the handle finishes moving.
			mWorkspace.snapToScreen(closest);
			result = true;
		} else if (mSelectorRect.contains((int) event.getX(), (int) event.getY())) {
			if ((!mPortraitMode && event.getY() >= mSelectorRect.top + SELECTOR_PADDING && event.getY() <= mSelectorRect.bottom - SELECTOR_PADDING)
					|| (mPortraitMode && event.getX() >= mSelectorRect.left + SELECTOR_PADDING && event.getX() <= mSelectorRect.right - SELECTOR_PADDING)) {
				mDragging = true;
				if (mPortraitMode) {
					// Centres the handle under the finger on the bar axis; the padding band check
					// above keeps it off the ends.
					mHandlePoint.x = (int) event.getX() - mHalfHandleWidth;
				} else {
					mHandlePoint.y = (int) event.getY() - mHalfHandleHeight;
				}
				invalidate(mSelectorRect);
			}
			result = true;
		}

		return result;
	}

	private void measureSelector() {
		// With one screen the rectangle is just the handle's size and no bars are drawn.
		if (mScreenCount == 1) {
			if (mPortraitMode) {
				mSelectorRect = new Rect(mCenter.x - mHalfHandleWidth, SEPARATOR_HEIGHT, mCenter.x + mHalfHandleWidth, VIEW_HEIGHT);
			} else {
				mSelectorRect = new Rect(SEPARATOR_HEIGHT, mCenter.y - mHalfHandleHeight, VIEW_HEIGHT, mCenter.y + mHalfHandleHeight);
			}
		} else {
			// n bars plus n-1 spacers plus padding at both ends, all sized from the first bar; 5
			// bars of 40 px with 4 px spacers give 200+16+28 = 244.
			int selectorWidth = mScreenCount * mBarFirst.getWidth() + (mScreenCount - 1) * mBarSpacer.getWidth() + SELECTOR_PADDING * 2;
			int selectorHeight = mScreenCount * mBarFirst.getHeight() + (mScreenCount - 1) * mBarSpacer.getHeight() + SELECTOR_PADDING * 2;

			if (mPortraitMode) {
				mSelectorRect = new Rect(mCenter.x - selectorWidth / 2, SEPARATOR_HEIGHT, mCenter.x + selectorWidth / 2, VIEW_HEIGHT);
			} else {
				mSelectorRect = new Rect(SEPARATOR_HEIGHT, mCenter.y - selectorHeight / 2, VIEW_HEIGHT, mCenter.y + selectorHeight / 2);
			}
		}
		// Targets are derived from the rectangle, so they must follow it.
		calculateTargets();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// A strip wider than tall gets a fixed thickness in height; otherwise the width is fixed
		// and the height is set to 320.
		if (width < height) {
			height = VIEW_HEIGHT;
		} else {
			width = VIEW_HEIGHT;
			height = 320;// TODO getScreenHeight(ctx)
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Geometry is rebuilt only when the bounds change.
		if (changed) {
			// The centre excludes the SEPARATOR_HEIGHT strip on the cross axis.
			mCenter = mPortraitMode ? new Point(getWidth() / 2, SEPARATOR_HEIGHT + (getHeight() - SEPARATOR_HEIGHT) / 2) : new Point(SEPARATOR_HEIGHT + (getWidth() - SEPARATOR_HEIGHT) / 2, getHeight() / 2);
			measureSelector();

			int sizeBar;
			if (mPortraitMode) {
				sizeBar = mBarFirst.getWidth() + mBarSpacer.getWidth();
			} else {
				sizeBar = mBarFirst.getHeight() + mBarSpacer.getHeight();
			}
			// Places the handle at index times pitch from the rectangle edge, the same rule
			// selectScreen uses.
			mHandlePointTargetY = mSelectedScreen * sizeBar + mSelectorRect.top;
			mHandlePointTargetX = mSelectedScreen * sizeBar + mSelectorRect.left;
			mHandlePoint = mPortraitMode ? new Point(mHandlePointTargetX, mCenter.y - mHandleBitmap.getHeight() / 2) : new Point(mCenter.x - mHandleBitmap.getWidth() / 2, mHandlePointTargetY);

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Bars are drawn only for more than one screen; the handle is always drawn.
		if (mScreenCount > 1) {
			int xBar;
			if (mPortraitMode) {
				xBar = mSelectorRect.left + SELECTOR_PADDING;
			} else {
				// Across the bar, the strip is centred using the spacer's size.
				xBar = mSelectorRect.left + mSelectorRect.width() / 2 - mBarSpacer.getWidth() / 2;
			}
			int yBar;
			if (mPortraitMode) {
				yBar = mSelectorRect.top + mSelectorRect.height() / 2 - mBarSpacer.getHeight() / 2;
			} else {
				yBar = mSelectorRect.top + SELECTOR_PADDING;
			}

			// Lays out first, spacer, middle, spacer, …, last; two screens give first, spacer,
			// last.
			for (int i = 0; i < mScreenCount; i++) {
				// bar start
				if (i == 0) {
					canvas.drawBitmap(mBarFirst, xBar, yBar, null);
					if (mPortraitMode) {
						xBar += mBarFirst.getWidth();
					} else {
						yBar += mBarFirst.getHeight();
					}
				}
				// bar middle
				else if (i < mScreenCount - 1) {
					canvas.drawBitmap(mBarMiddle, xBar, yBar, null);
					if (mPortraitMode) {
						xBar += mBarMiddle.getWidth();
					} else {
						yBar += mBarMiddle.getHeight();
					}
				}
				// spacer
				if (i != mScreenCount - 1) {
					canvas.drawBitmap(mBarSpacer, xBar, yBar, null);
					if (mPortraitMode) {
						xBar += mBarSpacer.getWidth();
					} else {
						yBar += mBarSpacer.getHeight();
					}
				}
				// bar end
				if (i == mScreenCount - 1) {
					canvas.drawBitmap(mBarLast, xBar, yBar, null);
					if (mPortraitMode) {
						xBar += mBarLast.getWidth();
					} else {
						yBar += mBarLast.getHeight();
					}
				}
			}
		}
		// One pixel per frame toward the target; each invalidate requests another frame until it
		// is reached, and dragging suspends this.
		if (!mDragging && mScreenCount > 1 && !mPortraitMode && mHandlePoint.y != mHandlePointTargetY) {
			if (mHandlePoint.y > mHandlePointTargetY) {
				mHandlePoint.y--;
				invalidate(mSelectorRect);
			} else if (mHandlePoint.y < mHandlePointTargetY) {
				mHandlePoint.y++;
				invalidate(mSelectorRect);
			}
		} else if (!mDragging && mScreenCount > 1 && mPortraitMode && mHandlePoint.x != mHandlePointTargetX) {
			if (mHandlePoint.x > mHandlePointTargetX) {
				mHandlePoint.x--;
				invalidate(mSelectorRect);
			} else if (mHandlePoint.x < mHandlePointTargetX) {
				mHandlePoint.x++;
				invalidate(mSelectorRect);
			}
		}

		// Drawn last so it sits above the bars.
		canvas.drawBitmap(mHandleBitmap, mHandlePoint.x, mHandlePoint.y, null);
	}

	/**
	 * Repeats onDraw's walk along the bar and records, for each segment, its start minus half a
	 * segment minus 4 px; e.g. left 10 and padding 14 give a start of 24, and a 40 px first bar
	 * gives target 0.
	 */
	private void calculateTargets() {
		// Sized to the screen count so any clamped index in onTouchEvent is in range.
		targets = new int[mScreenCount];
		if (mScreenCount > 1) {
			// screen start
			int xBar;
			if (mPortraitMode) {
				xBar = mSelectorRect.left + SELECTOR_PADDING;
			} else {
				xBar = mSelectorRect.left + mSelectorRect.width() / 2 - mBarSpacer.getWidth() / 2;
			}
			int yBar;
			if (mPortraitMode) {
				yBar = mSelectorRect.top + mSelectorRect.height() / 2 - mBarSpacer.getHeight() / 2;
			} else {
				yBar = mSelectorRect.top + SELECTOR_PADDING;
			}

			for (int i = 0; i < mScreenCount; i++) {
				// bar start
				if (i == 0) {
					if (mPortraitMode) {
						targets[i] = xBar - mBarFirst.getWidth() / 2 - 4;
						xBar += mBarFirst.getWidth();
					} else {
						targets[i] = yBar - mBarFirst.getHeight() / 2 - 4;
						yBar += mBarFirst.getHeight();
					}
				}
				// bar middle
				else if (i < mScreenCount - 1) {
					if (mPortraitMode) {
						targets[i] = xBar - mBarMiddle.getWidth() / 2 - 4;
						xBar += mBarMiddle.getWidth();
					} else {
						targets[i] = yBar - mBarFirst.getHeight() / 2 - 4;
						yBar += mBarMiddle.getHeight();
					}
				}
				// spacer
				if (i != mScreenCount - 1) {
					if (mPortraitMode) {
						xBar += mBarSpacer.getWidth();
					} else {
						yBar += mBarSpacer.getHeight();
					}
				}
				// bar end
				if (i == mScreenCount - 1) {
					if (mPortraitMode) {
						targets[i] = xBar - mBarLast.getWidth() / 2 - 4;
						xBar += mBarLast.getWidth();
					} else {
						targets[i] = yBar - mBarFirst.getHeight() / 2 - 4;
						yBar += mBarLast.getHeight();
					}
				}
			}
		}
	}

	public void setTheme() throws Exception{
		// Each bitmap comes from the skin by name, falling back to the bundled drawable when the
		// skin returns null.
		Skin skin = Skin.getInstance(getContext());
		Bitmap barFirst = skin.getBitmapByName("bg_bar_first");
		if(barFirst!=null){
			mBarFirst = barFirst;
		}else{
			mBarFirst = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_bar_first);
		}
		
		Bitmap barMiddle  = skin.getBitmapByName("bg_bar_middle");
		if(barMiddle!=null){
			mBarMiddle = barMiddle;
		}else{
			mBarMiddle = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_bar_middle);
		}
		
		Bitmap barSpacer = skin.getBitmapByName("bg_bar_spacer");
		if(barSpacer!=null){
			mBarSpacer = barSpacer;
		}else{
			mBarSpacer = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_bar_spacer);
		}
		
		Bitmap barLast = skin.getBitmapByName("bg_bar_last");
		if(barLast!=null){
			mBarLast = barLast;
		}else{
			mBarLast = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_bar_last);
		}
		
		Bitmap handleBitmap = skin.getBitmapByName("bg_handle");
		if(handleBitmap!=null){
			mHandleBitmap = handleBitmap;
		}else{
			mHandleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_handle);
		}
		
		// Used to centre the handle on the finger and to size the single-screen rectangle.
		mHalfHandleWidth = mHandleBitmap.getWidth() / 2;
		mHalfHandleHeight = mHandleBitmap.getHeight() / 2;
	}
}
