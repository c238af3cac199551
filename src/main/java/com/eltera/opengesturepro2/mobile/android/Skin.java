package com.eltera.opengesturepro2.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Singleton that resolves images and colors by resource name from the chosen skin package, with a
 * soft-reference cache keyed by name.
 */
public class Skin {

	private static Skin mInstance;
	private Context mContext;
	private Context mPackageContext;
	private SharedPreferences mSharedPreferences;
	private Resources mResources;
	private boolean isCustomIconSelected;

	private HashMap<String, SoftReference<Object>> mImageValues = null;

	private static final String Wallpaper = "wallpaper";

	/**
	 * Any failure here, including an uninstalled skin package, resets the stored skin to this
	 * application's own package.
	 */
	private Skin(Context aContext) {
		try {
			
			this.mContext = aContext;
			mImageValues = new HashMap<String, SoftReference<Object>>();
			this.mSharedPreferences = aContext.getSharedPreferences(
					aContext.getString(R.string.val_shared_preferences),
					Context.MODE_PRIVATE);
			// read before the skin package, so a missing package keeps the setting too
			this.setCustomIconSelected(mSharedPreferences.getBoolean(
					mContext.getString(R.string.key_custom_icon), true));
			
			// With nothing stored, this application's own package acts as the skin.
			String apkName = this.mSharedPreferences.getString(
					aContext.getString(R.string.key_skin),
					this.mContext.getPackageName());
			// CONTEXT_IGNORE_SECURITY is what allows loading resources from another package; a
			// missing package throws into the fallback.
			this.mPackageContext = aContext.createPackageContext(apkName,
					Context.CONTEXT_IGNORE_SECURITY);
			this.mResources = this.mPackageContext.getResources();
		} catch (Exception e) {
			e.printStackTrace();
			setDefaultTheme();
		}

	}

	/**
	 * The first caller's context is kept until clear() is called.
	 */
	public static Skin getInstance(Context c) {
		if (mInstance == null)
			mInstance = new Skin(c);
		return mInstance;
	}

	/**
	 * 
	 * 
	 * @param defaultWallpaper
	 * @return Wallpaper found on the theme if exists if not the passed default wallpaper
	 */
	public Bitmap getWallpaperTheme(Bitmap defaultWallpaper) {
		try {
			Resources res = mPackageContext.getResources();
			int id = res.getIdentifier(Wallpaper, "drawable",
					mPackageContext.getPackageName());
			if (id != 0) {
				defaultWallpaper = BitmapFactory.decodeResource(
						mPackageContext.getResources(), id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultWallpaper;
	}

	/**
	 * Applies the application icon from the pack if it exists.
	 * 
	 * @param info
	 *            The application info to set the icon on.
	 */
	public void setApplicationTheme(ApplicationInfo info, boolean isApplicationTable) {
		try {
			Resources res = mPackageContext.getResources();
			int id = 0;
			String fullName = null;
			String packageName = null;
			
			// Let's get the full class name as it is in the pack.
			if (info != null && info.intent != null) {
				if (info.intent.getComponent() != null) {
					packageName = info.intent.getComponent().getPackageName()
							.toLowerCase();
					fullName = info.intent.getComponent().getPackageName()
							.toLowerCase()
							+ "."
							+ info.intent.getComponent().getClassName()
									.toLowerCase();
					fullName=fullName.replace(".", "_");
					id = res.getIdentifier(fullName, "drawable",
							mPackageContext.getPackageName());
				}
				
				if (id != 0 && fullName != null) {
					info.icon = Utilities.createIconThumbnail(
							mPackageContext.getResources().getDrawable(id), mPackageContext);
					
					// With custom icons off, a skin icon is final; with them on, a stored custom
					// icon below may still replace it.
					if (!this.isCustomIconSelected()) {
						return;
					}
				} else {
					if (fullName != null) {
						// No match in the skin, so the same name is looked up in this
						// application's own drawables.
						id = mContext.getResources().getIdentifier(fullName,
								"drawable", mContext.getPackageName());
					}
				}
				// An icon from this application is used only when custom icons are off and the
				// item has no custom icon type.
				if (id != 0 && info.iconType != ApplicationInfo.ICON_TYPE_CUSTOM
						&& !this.isCustomIconSelected()) {
					info.icon = mContext.getResources().getDrawable(id);
				} else if (info.iconType == ApplicationInfo.ICON_TYPE_CUSTOM
						&& this.isCustomIconSelected()) {
					ApplicationInfo application = LauncherModel.getItemById(mContext,
							info.id);
					if (application != null) {
						info.icon = application.icon;
						info.icon = Utilities.createIconThumbnail(info.icon, mContext);
					}
				} else {
					// Last resort, only outside the application table: the installed app's own
					// icon. An unknown package throws and is caught below.
					if (id == 0 && !isApplicationTable) {
						if (packageName != null) {
							info.icon = Utilities.createIconThumbnail(
									mContext.getPackageManager().getApplicationIcon(
											packageName),mContext);
						}
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setApplicationTheme(ApplicationInfo info) {
		// The application-table default means the package-manager fallback never runs from this
		// overload.
		setApplicationTheme(info,true);
	}
	
	public void setApplicationCustomIcon(ApplicationInfo info) throws Exception {
		if (info.iconType == ApplicationInfo.ICON_TYPE_CUSTOM) {
			ApplicationInfo application = LauncherModel.getItemById(mContext,
					info.id);
			if (application != null) {
				info.icon = application.icon;
			}
		}
	}

	/**
	 * Gets the equivalent drawable for the passed R.drawable value.
	 * 
	 * @param resourceId
	 *            The R.drawable.sample to get the drawable from.
	 * @param context
	 *            The context that the resource is related
	 */
	public Drawable getThemeIcon(int resourceId, Context context) {
		Drawable icon = null;
		try {
			//get the drawable name from the id
			String drawableName = context.getResources().getResourceEntryName(resourceId);
			Resources res = mPackageContext.getResources();
			int id = res.getIdentifier(drawableName, "drawable", mPackageContext.getPackageName());
			if (id != 0) {
				icon = mPackageContext.getResources().getDrawable(id);
			} else {
				icon = context.getResources().getDrawable(resourceId);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * Falls back to this application's own package as the skin.
	 */
	public void setDefaultTheme() {
		try {
			SharedPreferences.Editor edit = mSharedPreferences.edit();
			// Committed first, so the next construction starts from this package instead of the
			// one that failed.
			edit.putString(mContext.getString(R.string.key_skin),mContext.getPackageName());
			edit.commit();
			
			mPackageContext = mContext.createPackageContext(mContext.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
			mResources = mPackageContext.getResources();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value cached under key, or null when there is none or the garbage collector cleared it.
	 * The getters below load again whatever is not of their own type.
	 */
	private Object getCachedValue(String key) {
		SoftReference<Object> value = mImageValues != null ? mImageValues.get(key) : null;
		return value != null ? value.get() : null;
	}

	/**
	 * @param key
	 *            the key to get for this drawable
	 */
	public Drawable getDrawableByName(String key) {
		Drawable d = null;
		try {
			Object cached = getCachedValue(key);
			if (cached instanceof Drawable) {
				d = (Drawable) cached;
			} else {
				int id = mResources.getIdentifier(key, "drawable", mPackageContext.getPackageName());
				if (id!= 0) {
					try {
						d = mPackageContext.getResources().getDrawable(id);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
				// A miss is cached as a reference to null, which reads back as a miss, so lookups
				// of absent names repeat on every call.
				mImageValues.put(key, new SoftReference<Object>(d));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Loads a bitmap from the skin package by resource name, caching it softly.
	 */
	public Bitmap getBitmapByName(String key) {
		Bitmap b = null;
		try {
			Object cached = getCachedValue(key);
			if (cached instanceof Bitmap) {
				b = (Bitmap) cached;
			} else {
				int id = mResources.getIdentifier(key, "drawable", mPackageContext.getPackageName());
				if (id!= 0) {
					b = BitmapFactory.decodeResource(mPackageContext.getResources(), id);
				}
				mImageValues.put(key, new SoftReference<Object>(b));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	public int getColorByName(String key) {
		int c = 0;
		try {
			Object cached = getCachedValue(key);
			if (cached instanceof Integer) {
				c = (Integer) cached;
			} else {
				int id = mResources.getIdentifier(key, "color", mPackageContext.getPackageName());
				if (id!= 0) {
					c = mPackageContext.getResources().getColor(id);
				}
				// A color missing from the skin is cached and returned as 0, which cannot be told
				// apart from a real color value of 0.
				mImageValues.put(key, new SoftReference<Object>(c));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Drops the shared instance so the next getInstance call recreates it.
	 */

	public void clear() {
		// Resets only the shared instance; holders of this object keep its contexts and cache.
		mInstance = null;
	}

	public void resetMap() {
		// Drops every cached entry of all types; the skin package itself stays selected.
		mImageValues = new HashMap<String, SoftReference<Object>>();
	}

	/**
	 * @return the isCustomIconSelected True if the custom icon skin is selected
	 */
	public boolean isCustomIconSelected() {
		return this.isCustomIconSelected;
	}

	/**
	 * @param isCustomIconSelected the isCustomIconSelected to set
	 */
	public void setCustomIconSelected(boolean isCustomIconSelected) {
		this.isCustomIconSelected = isCustomIconSelected;
	}
}
