/*
 * Holds one shared set of text settings, colour, size, background colour and typeface, read once
 * from the app's private shared preferences. getInstance builds it on first use and returns that
 * same object afterwards, whatever context is passed; clear drops it so the next getInstance
 * rereads the preferences. The typeface comes from the assets of the package named in preferences,
 * defaulting to this app's own, under a "fonts/" path.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;

public class Font {

	int textColor;
	int textSize;
	int textBackground;
	Typeface typeface;
	private static Font mInstance;

	public static Font getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Font(context);
		}
		return mInstance;
	}

	private Font(Context context) {
		try {
			SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.val_shared_preferences),
					Context.MODE_PRIVATE);
			
			// Defaults apply when a key is unset: white text, size 14 and the
			// bubble_dark_background colour.
			this.textColor = mPrefs.getInt(context.getString(R.string.key_text_color), Color.WHITE);
			this.textSize = mPrefs.getInt(context.getString(R.string.key_text_size), 14);
			this.textBackground = mPrefs.getInt(context.getString(R.string.key_background_color), context.getResources().getColor(
					R.color.bubble_dark_background));

			String fontPackageName = mPrefs.getString(context.getString(R.string.key_font_pack),context.getPackageName());
			// Ignoring security lets the code load assets from another installed package.
			Context fontPackageContext = context.createPackageContext(fontPackageName, Context.CONTEXT_IGNORE_SECURITY);
			// Any failure here, such as a missing package or font file, leaves typeface null while
			// the colours and size read above are kept.
			this.typeface = Typeface.createFromAsset(fontPackageContext.getAssets(),"fonts/" + mPrefs.getString(context.getString(R.string.key_font_name), null));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Preference changes reach getInstance callers only after this is called.
	 */
	public void clear() {
		mInstance = null;
	}

}
