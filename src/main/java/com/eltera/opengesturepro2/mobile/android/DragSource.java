package com.eltera.opengesturepro2.mobile.android;

import android.view.View;

/**
 * Interface defining an object that can originate a drag.
 */
public interface DragSource {
	/**
	 * Called by the DragController when a drag started from this source
	 * has ended.
	 * 
	 * @param target
	 *            The object the drag ended on.
	 */
	void onDropCompleted(View target, boolean success);

	/**
	 * Sets the drag controller.
	 * 
	 * @param dragger
	 *            The DragController that manages dragging.
	 */
	void setDragger(DragController dragger);
}
