package com.eltera.opengesturepro2.mobile.android;

/**
 * Interface for a component that can scroll while a drag is in progress.
 */
public interface DragScroller {
	/**
	 * Do the scroll one way or the other
	 */
	void scrollLeft();

	/**
	 * Scrolls the other way from scrollLeft while a drag is in progress.
	 */
	void scrollRight();

}
