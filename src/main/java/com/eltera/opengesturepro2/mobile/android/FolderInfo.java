package com.eltera.opengesturepro2.mobile.android;

/**
 * Represents a folder containing shortcuts or apps.
 */
class FolderInfo extends ItemInfo {
	/**
	 * Whether this folder has been opened
	 */
	boolean opened;

	/**
	 * Name shown for the folder.
	 */
	CharSequence title;

}
