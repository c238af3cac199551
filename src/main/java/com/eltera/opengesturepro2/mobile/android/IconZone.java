/*
 * An image view that acts as a drop target on the home screen; dropping an item with a non-zero id
 * hands it to the Launcher and opens its icon and label dialog. setLauncher and setDragController
 * must be called before any drag reaches it, because the drop and enter/exit callbacks use
 * mLauncher and mDragLayer directly. Entering and leaving during a drag switch its look through
 * setTheme and tell the DragLayer to change colour. It accepts every drop and gives no estimated
 * drop rectangle.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Custom icon zone for Home Screen. It will open the label and icon
 * change dialog after we drop an icon on it
 * 
 */
public class IconZone extends ImageView implements DropTarget, DragController.DragListener {
    /**
     * These names are looked up in the current Skin, and setTheme falls back to the built-in
     * drawables when a lookup returns null.
     */
    private static final String BG_ICON_ZONE = "custom_handle_normal";
    private static final String BG_ICON_ZONE_SELECTED = "custom_handle";
    private static final String ICON_SRC = "ic_custom";

    private DragLayer mDragLayer;
    private Launcher mLauncher;
    private View mHandle;

    public IconZone(Context context) {
        super(context);
    }

    public IconZone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#acceptDrop(com
     * .eltera.opengesturepro2.mobile.android.DragSource, int, int, int, int,
     * java.lang.Object)
     */
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        return true;
    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#estimateDropLocation
     * (com.eltera.opengesturepro2.mobile.android.DragSource, int, int, int,
     * int, java.lang.Object, android.graphics.Rect)
     */
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, Rect recycle) {
        // Null means no estimated drop location is offered.
        return null;
    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#onDrop(com.
     * eltera.opengesturepro2.mobile.android.DragSource, int, int, int, int,
     * java.lang.Object)
     */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {

        final ItemInfo item = (ItemInfo) dragInfo;
        // The shortcut is unhidden on every drop, even when no dialog follows.
        mDragLayer.setHideShortcut(false);

        // A null item or one with id 0 ends the drop without a dialog.
        if (item != null && item.id != 0L) {
            // The item is set before the dialog is shown so that the dialog edits this item.
            mLauncher.setItemInfo(item);
            mLauncher.showIconDialog();
        }
    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#onDragEnter(com
     * .eltera.opengesturepro2.mobile.android.DragSource, int, int, int, int,
     * java.lang.Object)
     */
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        // Entering shows the selected background, and exiting restores the normal one.
        setTheme(true);
        mDragLayer.setColorChanged(true);
    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#onDragOver(com
     * .eltera.opengesturepro2.mobile.android.DragSource, int, int, int, int,
     * java.lang.Object)
     */
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {

    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DropTarget#onDragExit(com
     * .eltera.opengesturepro2.mobile.android.DragSource, int, int, int, int,
     * java.lang.Object)
     */
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        setTheme(false);
        mDragLayer.setColorChanged(false);
    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DragController.DragListener
     * #onDragStart(android.view.View,
     * com.eltera.opengesturepro2.mobile.android.DragSource,
     * java.lang.Object, int)
     */
    public void onDragStart(View v, DragSource source, Object info, int dragAction) {
        final ItemInfo item = (ItemInfo) info;

        if (item != null) {
            // Each drag of a non-null item starts from the normal look.
            setTheme(false);
        }

    }

    /*
     * @see
     * com.eltera.opengesturepro2.mobile.android.DragController.DragListener
     * #onDragEnd()
     */
    public void onDragEnd() {

    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    void setDragController(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    void setHandle(View handle) {
        mHandle = handle;
    }

    /**
     * A selected view takes the skin's custom_handle or the built-in one, and an unselected view
     * takes custom_handle_normal or its built-in version. The icon is replaced only when the skin
     * supplies ic_custom. Failures are printed and leave the current look unchanged.
     */
    public void setTheme(boolean isSelected) {
        try {

            Skin skin = Skin.getInstance(getContext());
            Drawable drawable;
            drawable = skin.getDrawableByName(BG_ICON_ZONE_SELECTED);
            if (drawable != null && isSelected) {
                this.setBackgroundDrawable(drawable);
            } else if (isSelected) {
                drawable = getContext().getResources().getDrawable(
                        R.drawable.custom_handle);
                this.setBackgroundDrawable(drawable);
            }

            drawable = skin.getDrawableByName(ICON_SRC);
            if (drawable != null)
                this.setImageDrawable(drawable);

            drawable = skin.getDrawableByName(BG_ICON_ZONE);
            if (drawable != null && !isSelected) {
                this.setBackgroundDrawable(drawable);
            } else if (!isSelected) {
                drawable = getContext().getResources().getDrawable(
                        R.drawable.custom_handle_normal);
                this.setBackgroundDrawable(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
