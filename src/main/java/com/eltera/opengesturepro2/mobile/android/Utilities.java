package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class Utilities {

	private Utilities() {
	}

	/**
	 * Returns the icon drawn at the launcher's icon size, or the icon itself when it has that size.
	 */
	static Drawable createIconThumbnail(Drawable icon, Context context) {
		// getDimension returns pixels as a float; the fraction is dropped.
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		// An icon that already has the launcher's icon size is returned as it is.
		if (icon.getIntrinsicWidth() == size && icon.getIntrinsicHeight() == size) {
			return icon;
		}
		Bitmap thumbnail = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The drawable's bounds are saved and put back, so other users of the same drawable keep
		// their size.
		Rect bounds = icon.copyBounds();
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(thumbnail));
		icon.setBounds(bounds);
		return new BitmapDrawable(context.getResources(), thumbnail);
	}
}
