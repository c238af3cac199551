package com.eltera.opengesturepro2.mobile.android;

/**
 * An item that the launcher shows, known by its row in the applications table.
 */
class ItemInfo {
	/**
	 * The row id; 0 while the item has no row.
	 */
	long id;
}
