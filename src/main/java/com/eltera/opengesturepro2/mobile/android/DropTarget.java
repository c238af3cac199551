/*
 * Declares the callbacks a drop target receives during a drag: entering, moving over and leaving
 * it, whether it accepts a drop, an estimated drop rectangle and the drop itself, each given the
 * drag source, touch point, offsets and dragged data.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.graphics.Rect;

/**
 * Interface defining an object that can receive a drag.
 */
public interface DropTarget {

	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	Rect estimateDropLocation(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo, Rect recycle);

	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

}
