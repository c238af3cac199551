/*
 * Runs a drag of a view across the launcher's root layout. startDrag is called while a touch is
 * down: it snapshots the view into a bitmap, hides the original and sets mDragging. From then on
 * onInterceptTouchEvent claims the touch stream, and onTouchEvent moves the image and finds the
 * topmost visible DropTarget child under the finger. It sends that child enter, over, exit and
 * drop calls, and endDrag resets the shared drag state and tells the DragListeners. The source
 * hears onDropCompleted after an up, but not after a cancel.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The launcher's root view. While a drag runs it takes the touch events, draws the dragged
 * view's image under the finger and hands the item to the drop target (a child zone) below it.
 */
public class DragLayer extends FrameLayout implements DragController {

	/**
	 * Listeners hear onDragStart before the snapshot is taken and onDragEnd after the drag state
	 * is reset; a listener added twice is called twice, and remove takes away one copy.
	 */
	private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();
	private final Paint mDragPaint = new Paint();
	/**
	 * Reused by findDropTarget for every child on every touch event instead of making a new Rect
	 * each time.
	 */
	private final Rect mHitRect = new Rect();

	private boolean mDragging;
	private DragSource mDragSource;
	private Object mDragInfo;
	private View mOriginator;
	private Bitmap mDragBitmap;
	private DropTarget mLastDropTarget;
	/**
	 * mTouchX and mTouchY are the last touch in this layer's coordinates; mOffsetX and mOffsetY
	 * are where inside the dragged view the finger sits.
	 */
	private int mTouchX, mTouchY, mOffsetX, mOffsetY;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		for (DragListener listener : mListeners) {
			listener.onDragStart(v, source, dragInfo, dragAction);
		}
		Rect viewRect = new Rect(0, 0, v.getWidth(), v.getHeight());
		offsetDescendantRectToMyCoords(v, viewRect);
		// Example: a view whose left edge is at 100 in this layer, touched at x 130, gives
		// mOffsetX 30, so dispatchDraw draws the image at mTouchX - 30 and the same point stays
		// under the finger.
		mOffsetX = mTouchX - viewRect.left;
		mOffsetY = mTouchY - viewRect.top;
		// Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
		// gets a 1 by 1 image.
		mDragBitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(mDragBitmap));

		mDragSource = source;
		mDragInfo = dragInfo;
		mOriginator = v;
		mDragging = true;
		// The original is hidden only after it has been drawn into the bitmap.
		setHideShortcut(true);
		invalidate();
	}

	public void setDragListener(DragListener dragListener) {
		mListeners.add(dragListener);
	}

	public void removeDragListener(DragListener dragListener) {
		mListeners.remove(dragListener);
	}

	/**
	 * Hides the view that the drag started from, or shows it again.
	 */
	void setHideShortcut(boolean hide) {
		if (mOriginator != null) {
			mOriginator.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Tints the dragged image while it is over a zone.
	 */
	void setColorChanged(boolean changed) {
		mDragPaint.setColorFilter(changed ? new PorterDuffColorFilter(getResources().getColor(R.color.delete_color_filter),
				PorterDuff.Mode.SRC_ATOP) : null);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The down is recorded even when no drag runs, because startDrag takes its offset from the
		// touch that went to a child before the drag began.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchX = (int) ev.getX();
			mTouchY = (int) ev.getY();
		}
		// Once mDragging is set, the rest of the stream comes here instead of going to the
		// children.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		mTouchX = (int) ev.getX();
		mTouchY = (int) ev.getY();
		DropTarget target = findDropTarget(mTouchX, mTouchY);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A change of target first sends exit to the old one and then enter to the new
				// one; staying on the same target sends over.
				if (target != mLastDropTarget && mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
				}
				if (target != mLastDropTarget && target != null) {
					target.onDragEnter(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
				} else if (target != null) {
					target.onDragOver(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
				}
				mLastDropTarget = target;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				boolean accepted = false;
				if (target != null) {
					// The target gets exit before acceptDrop, so it can undo its hover state
					// whether or not it accepts.
					target.onDragExit(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
					accepted = target.acceptDrop(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
					if (accepted) {
						target.onDrop(mDragSource, mTouchX, mTouchY, mOffsetX, mOffsetY, mDragInfo);
					}
				}
				// endDrag runs first, so the source sees its view visible again and the listeners
				// already ended; a null target reaches onDropCompleted as a null View with
				// accepted false.
				endDrag();
				mDragSource.onDropCompleted((View) target, accepted);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel ends the drag without onDragExit to the last target and without
				// onDropCompleted.
				endDrag();
				break;
		}
		return true;
	}

	private DropTarget findDropTarget(int x, int y) {
		// Walks from the last child, which is drawn on top, so overlapping zones resolve to the
		// uppermost; hit rects are in this layer's coordinates, like the event's.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			child.getHitRect(mHitRect);
			if (child instanceof DropTarget && child.getVisibility() == View.VISIBLE && mHitRect.contains(x, y)) {
				return (DropTarget) child;
			}
		}
		return null;
	}

	private void endDrag() {
		setHideShortcut(false);
		mDragging = false;
		mDragBitmap = null;
		mLastDropTarget = null;
		// Clears any tint from setColorChanged so the next drag starts untinted.
		mDragPaint.setColorFilter(null);
		for (DragListener listener : mListeners) {
			listener.onDragEnd();
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the dragged image lies over them.
		super.dispatchDraw(canvas);
		if (mDragging) {
			canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, mDragPaint);
		}
	}
}
