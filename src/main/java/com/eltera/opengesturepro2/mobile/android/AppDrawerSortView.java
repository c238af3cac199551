package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * view for the app drawer sort buttons
 * 
 */

public class AppDrawerSortView extends View {

	public final static int SORT_ALPHABET = 0;
	public final static int SORT_POPULAR = 1;
	public final static int SORT_RECENT = 2;

	private static final int PORTRAIT_MODE = 0;

	/**
	 * Thickness in pixels of the bar: its height in portrait and its width in landscape.
	 */
	private int VIEW_HEIGHT = 55;
	private int mViewHeight;
	private int mViewWidth;

	private int mOrientation;

	private Context mContext;

	// for storing the position of the sort buttons
	private int mPointX;
	private int mPointY;

	/**
	 * Static, so all instances share the most recently loaded skin bitmaps.
	 */
	private static Bitmap mSortAlphabet;
	private static Bitmap mSortPopular;
	private static Bitmap mSortRecent;

	// image of the currently selected sort type
	private Bitmap mBitmap;

	// for checking the state of drawer
	private boolean mIsDrawerOpened;

	public AppDrawerSortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			mContext = context;
			setTheme();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// if the view is in portrait mode
		if (width < height) {

			height = VIEW_HEIGHT;
			mViewHeight = VIEW_HEIGHT;
			// Centres the button image horizontally: width 480 and image 170 gives mPointX = 155.
			mPointX = (width / 2) - (mBitmap.getWidth() / 2);
			mPointY = height - mBitmap.getHeight();
		} else {
			width = VIEW_HEIGHT;
			mViewWidth = VIEW_HEIGHT;
			mPointX = width - mBitmap.getWidth();
			mPointY = (height / 2) - (mBitmap.getHeight() / 2);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// if drawer is opened, slide the buttons in step by step until they
		// reach their target position
		if (mIsDrawerOpened && mViewHeight > mPointY
				&& mOrientation == PORTRAIT_MODE) {
			// Moves 10 pixels per frame; invalidate keeps redrawing until the offset passes
			// mPointY.
			mViewHeight -= 10;
			invalidate();
		} else if (mIsDrawerOpened && mViewWidth > mPointX
				&& mOrientation != PORTRAIT_MODE) {
			mViewWidth -= 10;
			invalidate();
		}
		// if drawer is closed, slide the buttons back out step by step
		else if (!mIsDrawerOpened && mViewHeight < VIEW_HEIGHT
				&& mOrientation == PORTRAIT_MODE) {
			mViewHeight += 10;
			invalidate();
		} else if (!mIsDrawerOpened && mViewWidth < VIEW_HEIGHT
				&& mOrientation != PORTRAIT_MODE) {
			mViewWidth += 10;
			invalidate();
		}

		// draw the button at the specified co ordinates
		canvas.drawBitmap(mBitmap, mOrientation == PORTRAIT_MODE ? mPointX
				: mViewWidth, mOrientation == PORTRAIT_MODE ? mViewHeight
				: mPointY, null);
	}

	/**
	 * sets the opened or closed state of drawer
	 */
	public void isDrawerOpened(boolean isDrawerOpened) {
		mIsDrawerOpened = isDrawerOpened;
	}

	/**
	 * matches the coordinates of a touch event with the sort buttons and, if
	 * one is hit, selects its image and sorts the app drawer accordingly
	 * 
	 * @param x
	 *            current x co ordinate of touch event
	 * @param y
	 *            current y co ordinate of touch event
	 */
	public void calculateTargets(int x, int y) {
		int sortType = -1;
		// Hit bands are fixed pixel offsets (0 to 60, 60 to 110, 110 to 170) from the image
		// origin, so they assume the default image layout. Landscape checks the bands in reverse
		// order along y.
		if ((x >= mPointX && x <= (mPointX + 60) && mOrientation == PORTRAIT_MODE)
				|| (y >= (mPointY + 110) && y <= (mPointY + 170) && mOrientation != PORTRAIT_MODE)) {
			mBitmap = mSortAlphabet;
			sortType = SORT_ALPHABET;
		} else if ((x >= mPointX + 60 && x <= (mPointX + 110) && mOrientation == PORTRAIT_MODE)
				|| (y >= (mPointY + 60) && y <= (mPointY + 110) && mOrientation != PORTRAIT_MODE)) {
			mBitmap = mSortRecent;
			sortType = SORT_RECENT;
		} else if ((x >= (mPointX + 110) && x <= (mPointX + 170) && mOrientation == PORTRAIT_MODE)
				|| (y >= mPointY && y <= (mPointY + 60) && mOrientation != PORTRAIT_MODE)) {
			mBitmap = mSortPopular;
			sortType = SORT_POPULAR;
		}

		// invalidate the view so as to draw it again
		invalidate();
		// Only a hit on a band sorts the drawer; a miss still redraws.
		if (sortType != -1) {
			Launcher.getLauncher().get().sortAppDrawer(sortType);
		}
	}

	/**
	 * sets the current orientation as portrait or landscape
	 * 
	 * @param orientation
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (mIsDrawerOpened) {
				calculateTargets((int) event.getX(), (int) event.getY());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Method used to set skin bitmaps on the sort buttons
	 * 
	 */

	public void setTheme() throws Exception {
		Bitmap bitmap;
		Skin skin = Skin.getInstance(getContext());

		bitmap = skin.getBitmapByName("sort_alphabet");
		if (bitmap != null) {
			mSortAlphabet = bitmap;
		} else {
			mSortAlphabet = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.sort_alphabet);
		}
		bitmap = skin.getBitmapByName("sort_recent");
		if (bitmap != null) {
			mSortRecent = bitmap;
		} else {
			mSortRecent = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.sort_recent);
		}
		bitmap = skin.getBitmapByName("sort_popular");
		if (bitmap != null) {
			mSortPopular = bitmap;
		} else {
			mSortPopular = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.sort_popular);
		}
		// The saved sort type defaults to alphabetical; an unknown stored value leaves mBitmap
		// unset.
		int sortType = mContext
				.getSharedPreferences(
						mContext.getString(R.string.val_shared_preferences),
						Context.MODE_PRIVATE).getInt(
						mContext.getString(R.string.key_appgrid_sort_type), SORT_ALPHABET);
		setSortType(sortType);
	}

	public void setSortType(int sortType) {
		switch (sortType) {
		case SORT_ALPHABET:
			mBitmap = mSortAlphabet;
			break;
		case SORT_POPULAR:
			mBitmap = mSortPopular;
			break;
		case SORT_RECENT:
			mBitmap = mSortRecent;
			break;
		}
	}
}
