package com.eltera.opengesturepro2.mobile.android;

import android.view.View;

/**
 * Generic interface for a component that can initiate drag and drop.
 */
public interface DragController {
	/**
	 * Values passed as dragAction to startDrag and DragListener.onDragStart.
	 */
	int DRAG_ACTION_MOVE = 0;
	int DRAG_ACTION_COPY = 1;

	/**
	 * Interface to receive notifications when a drag starts or stops
	 */
	interface DragListener {

		/**
		 * A drag has begun
		 * 
		 * @param source
		 *            An object representing where the drag originated
		 * @param info
		 *            The data associated with the object that is being dragged
		 * @param dragAction
		 *            The drag action: either {@link DragController#DRAG_ACTION_MOVE}
		 *            or {@link DragController#DRAG_ACTION_COPY}
		 */
		void onDragStart(View source, DragSource dragSource, Object info, int dragAction);

		/**
		 * The drag has ended
		 */
		void onDragEnd();

	}

	/**
	 * Starts a drag.
	 * 
	 * @param launcher
	 *            drag view
	 * @param source
	 *            An object representing where the drag originated
	 * @param dragInfo
	 *            The data associated with the object that is being dragged
	 * @param dragAction
	 *            The drag action: either {@link DragController#DRAG_ACTION_MOVE}
	 *            or {@link DragController#DRAG_ACTION_COPY}
	 */
	void startDrag(View launcher, DragSource source, Object dragInfo, int dragAction);

	/**
	 * Add a DragListener
	 */
	void setDragListener(DragListener dragListener);

	/**
	 * Remove a DragListener
	 */
	void removeDragListener(DragListener dragListener);

}
