package com.eltera.opengesturepro2.mobile.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application of the app drawer: its label, launch intent and icon.
 */
public class ApplicationInfo extends ItemInfo {
	/**
	 * iconType of an application whose icon the user picked.
	 */
	static final int ICON_TYPE_CUSTOM = 1;

	CharSequence title;
	Intent intent;
	Drawable icon;
	int iconType;

	ApplicationInfo() {
	}

	/**
	 * Copies the label as a String and the intent into a new Intent, but shares the icon drawable
	 * with info.
	 */
	ApplicationInfo(ApplicationInfo info) {
		id = info.id;
		title = info.title.toString();
		intent = new Intent(info.intent);
		icon = info.icon;
		iconType = info.iconType;
	}
}
