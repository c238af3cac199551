package com.eltera.opengesturepro2.mobile.android.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bars of the phone status layout, which both status screens inflate.
 */
public class ProgressBar extends android.widget.ProgressBar {

	/**
	 * Only this constructor is present, and it is the one layout inflation calls.
	 */
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
