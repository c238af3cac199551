package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Serves as an ImageView drop target for the launcher's drag system and accepts only application
 * entries. A dropped application opens AddGestureActivity with its title and launch intent, so a
 * gesture can be assigned to it. The zone shows its selected look while a drag is over it and its
 * normal look at drag start or exit. Skin drawables are used when present, with bundled resources
 * as fallback. setLauncher and setDragController must be called before any drag reaches the zone,
 * since the drop and enter/exit handlers use both.
 */
public class GestureZone extends ImageView implements DropTarget,
		DragController.DragListener {

	/**
	 * Names looked up in the current Skin; the bundled drawables are used when the skin lacks one.
	 */
	private static final String BG_GESTURE_ZONE = "gesture_handle_normal";
	private static final String BG_GESTURE_ZONE_SELECTED = "gesture_handle";
	private static final String GESTURE_SRC = "ic_gesture";
	private Launcher mLauncher;
	private DragLayer mDragLayer;
	private View mHandle;

	public GestureZone(Context context) {
		super(context);
	}

	public GestureZone(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GestureZone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		return dragInfo instanceof ApplicationInfo;
	}

	@Override
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, Object dragInfo, Rect recycle) {
		// No drop location estimate is offered.
		return null;
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		// The drag layer is told to show its shortcut again before the next activity starts.
		mDragLayer.setHideShortcut(false);

		// acceptDrop takes only application entries, so dragInfo is an ApplicationInfo.
		ApplicationInfo mApplication = new ApplicationInfo(
				(ApplicationInfo) dragInfo);

		Intent i = new Intent(mLauncher, AddGestureActivity.class);
		// Passes the title under "app_name" and the application's launch intent under
		// EXTRA_INTENT.
		i.putExtra("app_name", mApplication.title);
		i.putExtra(Intent.EXTRA_INTENT, mApplication.intent);
		mLauncher.startActivity(i);
	}

	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		setTheme(true);
		// The drag layer's colour state follows the zone's highlight, and onDragExit reverses
		// both.
		mDragLayer.setColorChanged(true);
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		setTheme(false);
		mDragLayer.setColorChanged(false);
	}

	@Override
	public void onDragStart(View v, DragSource source, Object info,
			int dragAction) {
		ItemInfo item = (ItemInfo) info;
		// Any non-null dragged item puts the zone back in its normal look when a drag begins.
		if (item != null) {
			setTheme(false);
		}
	}

	@Override
	public void onDragEnd() {
	}

	void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	void setDragController(DragLayer dragLayer) {
		mDragLayer = dragLayer;
	}

	void setHandle(View view) {
		mHandle = view;
	}

	/**
	 * When selected, the background is the skin's "gesture_handle" or the bundled gesture_handle;
	 * otherwise it is "gesture_handle_normal" or its bundled copy. The icon changes only if the
	 * skin has "ic_gesture". Example: setTheme(true) with neither drawable in the skin gives the
	 * bundled gesture_handle background and leaves the icon as it was.
	 */
	public void setTheme(boolean isSelected) {
		try {
			Skin skin = Skin.getInstance(getContext());
			Drawable bg = null;

			bg = skin.getDrawableByName(BG_GESTURE_ZONE_SELECTED);

			if (bg != null && isSelected) {
				setBackgroundDrawable(bg);
			} else if (isSelected) {
				setBackgroundDrawable(getContext().getResources().getDrawable(
						R.drawable.gesture_handle));
			}

			bg = skin.getDrawableByName(GESTURE_SRC);

			if (bg != null) {
				setImageDrawable(bg);
			}

			bg = skin.getDrawableByName(BG_GESTURE_ZONE);

			if (bg != null && !isSelected) {
				setBackgroundDrawable(bg);
			} else if (!isSelected) {
				setBackgroundDrawable(getContext().getResources().getDrawable(
						R.drawable.gesture_handle_normal));
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
