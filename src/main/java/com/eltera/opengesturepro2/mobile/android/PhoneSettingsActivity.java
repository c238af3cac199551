/*
 * Shows a skinned quick-settings panel: a frame image whose touch regions toggle wifi, airplane
 * mode, bluetooth, silent ringer, vibrate and full screen brightness, or open system settings
 * screens for GPS and sound. onTouch matches a tap on the frame against eight quadrilaterals and
 * passes the matching region's view id to onClick(int). The toggles write system state, and
 * setSettings reads that state back to fade each "on" icon in or out. Wifi, airplane and bluetooth
 * changes complete asynchronously, so onClick shows a spinner that blocks further taps until the
 * registered receiver sees a matching broadcast and redraws. setTheme must bind the views before
 * anything else touches them, and onStop and onResume together redraw the icons after another
 * screen has been shown.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.settings.bluetooth.LocalBluetoothManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives touches on the frame view and clicks on the done button; onClick(int) is the shared
 * entry point for region taps.
 */
public class PhoneSettingsActivity extends Activity implements View.OnTouchListener ,View.OnClickListener{
	private ImageView mAirplaneView;
	private ImageView mWifiView;
	private ImageView mVibrateView;
	private ImageView mSilentView;
	private ImageView mBluetoothView;
	private ImageView mGpsView;
	private ImageView mFastBrightView;
	/**
	 * The frame image receives every touch, and the region coordinates in initRegions are compared
	 * against touch positions on this view.
	 */
	private ImageView mFrameView;
    private ImageView mFrameBackGroundView;
    private ImageView mDoneBtnView;
    private ImageView mLoadingView;
    /**
     * Is non-null once setTheme succeeds, because it falls back to a bundled drawable; used as the
     * image for all nine loading tiles.
     */
    private Drawable mBlankOffDrawable;

	/**
	 * One-shot skip flag for the receiver: while it is true, the next matching broadcast only
	 * clears it and leaves the spinner up. Set by the bluetooth toggle, and when airplane mode is
	 * left while wifi is recorded as on.
	 */
	private boolean mIsWifiEnabled;
    
	private Intent mIntent;

	/**
	 * One map per tappable area, with keys id (the view id passed to onClick), regionX and regionY
	 * (four vertex coordinates each, in frame-view pixels). Order matters, because onTouch takes
	 * the first region that contains the point.
	 */
	private ArrayList<Map<String, Object>> regions;

	private static final int STATE_DISABLED = 0;
	private static final int STATE_ENABLED = 1;
	private static final int STATE_INDETERMINATE = 2;

	/**
	 * Top of the 0..255 SCREEN_BRIGHTNESS range, and also the divisor that turns a level into the
	 * 0..1 window brightness.
	 */
	private static final int MAXIMUM_BACKLIGHT = 255;

	private IntentFilter mIntentFilter;
     
	/**
	 * Skin drawable names that setTheme looks up; a name the skin lacks leaves the layout's own
	 * image in place.
	 */
	private final String BLANKOFF_IMG = "s_blank_off";
	private final String FRAME_BACKGROUND = "allsettings";
    private final String FRAME_IMG = "frame";
	private final String DONE_BTN_IMG = "s_btn_done";
	private final String LOADING_BTN_IMG = "s_bg_loader";
	private final String WIFI_ON_IMG = "s_wifi_on";
	private final String GPS_ON_IMG = "s_gps_on";
	private final String BLUETOOTH_ON_IMG = "s_bluetooth_on";
	private final String SILENT_ON_IMG = "s_silent_on";
	private final String VIBRATE_ON_IMG = "s_vibrate_on";
	private final String AIRPLANE_ON_IMG = "s_airplane_on";
	private final String FAST_BRIGHT_ON_IMG = "s_fastbright_on";

	// For bluetooth
	private static LocalBluetoothManager mLocalBluetoothManager = null;

	// set while waiting for a wifi or airplane mode state broadcast
	private boolean mIsStateChanged = false;

	BluetoothDevice mBluetoothDevice;

	/**
	 * Set by onStop so that the next onResume redraws the icons from current system state.
	 */
	private boolean mIsSettingUpdated;
    
	/**
	 * Eight tiles of the opening animation; tile i is rotated to i*45 degrees, so together they
	 * cover 0 through 315.
	 */
	private int[] loadImages = new int[] {
		R.id.load_img1,	R.id.load_img2, R.id.load_img3, R.id.load_img4,
		R.id.load_img5,	R.id.load_img6, R.id.load_img7, R.id.load_img8
	};
	
	/**
	 * Posted 750 ms after the tiles start rotating, which matches their duration, to fade the
	 * background and icons in.
	 */
	private Runnable mSettingView = new Runnable()
	{
		public void run() {
			setSettings(true);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.phone_settings);
		try {
		// for bluetooth
		if (mLocalBluetoothManager == null) {
		    // The field is static, so it is fetched once and reused by later instances of this
		    // activity.
		    mLocalBluetoothManager = LocalBluetoothManager.getInstance(this);
		}

		// Launcher-style intent reused by the GPS and sound shortcuts; each sets its own component
		// before starting it.
		mIntent = new Intent(Intent.ACTION_MAIN);
	    mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Must run first, because it binds every view field that the following lines dereference.
		setTheme();

        mDoneBtnView.setOnClickListener(this);

		// set onTouchListener for region detect
		initRegions();
		// The regions must exist before any tap arrives, since onTouch iterates over them.
		mFrameView.setOnTouchListener(this);

        float angle = 0;
    
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The ninth tile is never rotated and only shows the blank image.
        ImageView loadImg = (ImageView)findViewById(R.id.load_img9);
        loadImg.setImageDrawable(mBlankOffDrawable);

        // The animation preference counts as on when it has never been set.
        if(settings.getBoolean(getString(R.string.key_settings_animation), true)) {
            for (int i = 0; i < loadImages.length; i++) {

                // Pivot types 0 are Animation.ABSOLUTE, so each tile turns about pixel (97, 2)
                // from 0 to its angle over 750 ms, and fill-after keeps it at that angle.
                Animation an = new RotateAnimation(0.0f, angle, 0, 97, 0, 2);
                an.setDuration(750);
                an.setFillAfter(true);
                loadImg = (ImageView)findViewById(loadImages[i]);
                loadImg.setImageDrawable(mBlankOffDrawable);
                loadImg.startAnimation(an);

                angle += 45;
            }

            mHandler.postDelayed(mSettingView, 750);		
        }
        else {
            // Without the animation, the background appears at once and the icons are set without
            // a fade.
            mFrameBackGroundView.setVisibility(ImageView.VISIBLE);
            setSettings(false);
        }
	
		mIntentFilter = new IntentFilter();

		// remember the current brightness unless it is already the maximum
		int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		// This named preference file is where the fast-bright toggle reads back the level to
		// restore.
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.val_shared_preferences), Context.MODE_PRIVATE).edit();
		if (brightness != MAXIMUM_BACKLIGHT) {
			editor.putInt(getString(R.string.key_brightness), brightness);
			editor.commit();
		}

		// The service-state and bluetooth actions are given as literal strings, and the receiver
		// compares against the same strings.
		mIntentFilter.addAction("android.intent.action.SERVICE_STATE");
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mIntentFilter.addAction("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED");
		// The receiver is registered only if nothing above throws; onDestroy allows for that.
		registerReceiver(receiver, mIntentFilter);
        } catch(Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Applies the toggle for a region view id coming from onTouch; unknown ids do nothing. Any
	 * failure is printed and swallowed, so a failed toggle leaves the UI as it was.
	 */
	public void onClick(int id) {
         // Read once on entry; only the bluetooth case uses this copy, and the other cases read
         // the setting again.
         int airplaneState = android.provider.Settings.System.getInt(
				 getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
        try {
        ProgressBar mLoadingBar = (ProgressBar) findViewById(R.id.loading_img);
        // A visible spinner means a wifi, airplane or bluetooth change is still pending, and all
        // taps are ignored until the receiver hides it.
        if(mLoadingBar.getVisibility() == ProgressBar.GONE)
        {
		switch (id) {
		case R.id.s_wifi_on:
		    // Wifi is not toggled while airplane mode is on, and in that case no spinner is shown.
		    if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                // Arms the receiver to accept wifi and service-state broadcasts.
                mIsStateChanged = true;
                WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
                if (wifi.isWifiEnabled()) {
                    wifi.setWifiEnabled(false);
                } else {
                    wifi.setWifiEnabled(true);
                }
                mLoadingView.setVisibility(ImageView.VISIBLE);
                mLoadingBar.setVisibility(ProgressBar.VISIBLE);
		    }

		    break;
		case R.id.s_airplane_on:
                mIsStateChanged = true;
                Intent intent1 = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// Leaving airplane mode: if wifi is recorded as on, the skip flag is armed so the receiver
		// waits for one more broadcast before it clears the spinner.
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
		   if ("1".equals(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.WIFI_ON))) {
                       mIsWifiEnabled = true;
                   }
		   Settings.System.putInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
                   intent1.putExtra("state", false);
		} else {
		   Settings.System.putInt(getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
                   intent1.putExtra("state", true);
		}

                // Announces the new mode, with a state extra that matches the value just written.
                sendBroadcast(intent1);
                mLoadingView.setVisibility(ImageView.VISIBLE);
                mLoadingBar.setVisibility(ProgressBar.VISIBLE);

		    break;
		case R.id.s_silent_on:
		{
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Normal goes to silent; any other mode, silent or vibrate, goes back to normal.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                {
                  am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                else
                {
                  am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
		    
		    // Ringer changes are synchronous, so the icons are redrawn at once and no spinner is
		    // shown.
		    setSettings(false);
		}
		    break;
		case R.id.s_vibrate_on: {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// When the ringer vibrate setting is on, it is turned off, and a ringer in vibrate
			// mode drops to silent. When it is off, it is turned on, and a silent ringer becomes
			// vibrate while a normal ringer stays normal.
			if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
			{
			    am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
			    if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			    {
                              am.setRingerMode(AudioManager.RINGER_MODE_SILENT);        
			    }
			}
			else
			{
			    if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
			    {
                              am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			      am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			    }
			    else
			    {
			      am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			    }			    
			}
			
			setSettings(false);
		}
			break;
		case R.id.s_fastbright_on: {
			SharedPreferences locSettings = getSharedPreferences(getString(R.string.val_shared_preferences), Context.MODE_PRIVATE);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // This is the level saved in onCreate, or 175 if none was ever saved.
            int locBright = locSettings.getInt(getString(R.string.key_brightness), 175);   
			// Examples: current 120 goes to 255; current 255 with saved 120 goes to 120; current
			// and saved both 255 go to 254, so the toggle still leaves full brightness.
			if (brightness == MAXIMUM_BACKLIGHT && locBright == MAXIMUM_BACKLIGHT) {
				brightness = 254;
			} else if(brightness == MAXIMUM_BACKLIGHT && locBright != MAXIMUM_BACKLIGHT) {
                brightness = locBright;	
            } else {
				brightness = MAXIMUM_BACKLIGHT;
			} 
			// Window brightness takes 0..1, for example 120/255 ≈ 0.47, and the float cast keeps
			// the fraction. The window value applies to this screen at once, while the system
			// value stores the level.
			lp.screenBrightness = (float) brightness / MAXIMUM_BACKLIGHT;
			getWindow().setAttributes(lp);

			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
			setSettings(false);
		}
			break;
		case R.id.s_bluetooth_on: {
			// Ignored in airplane mode, using the value read on entry.
			if(airplaneState == 0) {
				mLoadingView.setVisibility(ImageView.VISIBLE);
				mLoadingBar.setVisibility(ProgressBar.VISIBLE);

				// Arms the skip flag, so the receiver needs two bluetooth broadcasts before it
				// hides the spinner; mIsStateChanged is not armed here because bluetooth
				// broadcasts always match.
				mIsWifiEnabled = true;
				if (mLocalBluetoothManager != null) {
					// States 1 and 2 lead to disabling, and state 0 leads to enabling.
					if (mLocalBluetoothManager.getBluetoothState() == 1
							|| mLocalBluetoothManager.getBluetoothState() == 2) {
					    mLocalBluetoothManager.setBluetoothEnabled(false);
					} else if(mLocalBluetoothManager.getBluetoothState() == 0) {
					    mLocalBluetoothManager.setBluetoothEnabled(true);
					}
				}
			}
			
		}
			break;
		case R.id.s_gps_on: {
            // Returning from this screen triggers the onStop/onResume redraw, which picks up any
            // GPS change.
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
	        mIntent.setComponent(cn);
	        startActivityForResult(mIntent,1);			
		}
		    break;
		case R.id.s_volume_on: {
            // Same launch path as the GPS shortcut, aimed at the sound and display screen.
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.SoundAndDisplaySettings");
	        mIntent.setComponent(cn);
	        startActivityForResult(mIntent,1);			
		}
		    break;
		default:
			break;
		}
        }
    } catch(Exception e)
    {
     e.printStackTrace();       
    }
	}

	/**
	 * Builds the tap polygons, where vertex i is (regionX[i], regionY[i]) and the vertices are
	 * listed in order around each shape.
	 */
	private void initRegions() {

		regions = new ArrayList<Map<String, Object>>();
		Map<String, Object> region = new HashMap<String, Object>();
		region.put("id", R.id.s_vibrate_on);
		region.put("regionX", new int[] { 120, 154, 154, 68 });
		region.put("regionY", new int[] { 207, 206, 296, 262 });

        regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_bluetooth_on);
		region.put("regionX", new int[] { 101, 113, 58, 22 });
		region.put("regionY", new int[] { 162, 200, 230, 162 });
        regions.add(region);

		region = new HashMap<String, Object>();
		region.put("id", R.id.s_wifi_on);

		region.put("regionX", new int[] { 62, 93, 112, 23 });
		region.put("regionY", new int[] { 66, 163, 196, 153 });
		
		regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_gps_on);

		region.put("regionX", new int[] { 72, 153, 155, 120 });
		region.put("regionY", new int[] { 55, 25, 97, 108 });

		regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_airplane_on);

		region.put("regionX", new int[] { 166, 251, 201, 166 });
		region.put("regionY", new int[] { 25, 58, 108, 98 });

		regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_fastbright_on);

		region.put("regionX", new int[] { 205, 260, 296, 217 });
		region.put("regionY", new int[] { 122, 68, 155, 155 });

		regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_volume_on);

		region.put("regionX", new int[] { 212, 305, 273, 210 });
		region.put("regionY", new int[] { 160, 160, 250, 190 });

		regions.add(region);
		region = new HashMap<String, Object>();
		region.put("id", R.id.s_silent_on);

		region.put("regionX", new int[] { 165, 193, 252, 169 });
		region.put("regionY", new int[] { 216, 208, 273, 295 });

		regions.add(region);
	}

	/**
	 * Redraws every "on" icon from current system state. isAnimate picks a one-second fade-in,
	 * otherwise an immediate one; "off" icons get an immediate fade to alpha 0. Icons are hidden
	 * only through fill-after alpha and never through visibility, so each "on" branch sets VISIBLE
	 * before fading in.
	 */
	private void setSettings(boolean isAnimate) {
        try {
		// No duration is set, so these run at once, and fill-after keeps the final alpha after the
		// animation ends.
		Animation fadeoutAnim = new AlphaAnimation(1f, 0f);
		fadeoutAnim.setFillAfter(true);

		Animation fadeinInstantAnim = new AlphaAnimation(0f, 1f);
		fadeinInstantAnim.setFillAfter(true);

		Animation fadeinAnim = new AlphaAnimation(0f, 1f);
		fadeinAnim.setDuration(1000);
		fadeinAnim.setFillAfter(true);

		int airplaneState = android.provider.Settings.System.getInt(
				getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0);

        // Set background
        if(isAnimate) {
            mFrameBackGroundView.setVisibility(ImageView.VISIBLE);
            mFrameBackGroundView.startAnimation(fadeinAnim);
	    }

		// Bluetooth (only shown while airplane mode is off)
		if (airplaneState == 0) {
			// Only bluetooth state 2 shows the icon.
			if (mLocalBluetoothManager != null
					&& mLocalBluetoothManager.getBluetoothState() == 2) {
				mBluetoothView.setVisibility(ImageView.VISIBLE);
				
				if (isAnimate)
					mBluetoothView.startAnimation(fadeinAnim);
				else
					mBluetoothView.startAnimation(fadeinInstantAnim);
			} else {
				mBluetoothView.startAnimation(fadeoutAnim);
			}
		} else {
			mBluetoothView.startAnimation(fadeoutAnim);
		}
        // Check wifi
		if (airplaneState == 0 && "1".equals(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.WIFI_ON))) {
			// Shown only when airplane mode is off and Secure.WIFI_ON equals "1"; any other value,
			// including null, hides it.
			mWifiView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mWifiView.startAnimation(fadeinAnim);
			else
				mWifiView.startAnimation(fadeinInstantAnim);
		} else {
			mWifiView.startAnimation(fadeoutAnim);
		}
        // Airplane mode
		if (airplaneState == 1) {
			mAirplaneView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mAirplaneView.startAnimation(fadeinAnim);
			else
				mAirplaneView.startAnimation(fadeinInstantAnim);
		} else {
			mAirplaneView.startAnimation(fadeoutAnim);
		}
		
		// GPS
		if (android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED) != null &&
		        android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER)) {
			// Shown when the allowed-providers list contains the GPS provider name; a null list
			// hides it.
			mGpsView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mGpsView.startAnimation(fadeinAnim);
			else
				mGpsView.startAnimation(fadeinInstantAnim);
		} else {
			mGpsView.startAnimation(fadeoutAnim);
		}
        
        // Use AudioManager
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent Mode
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			mSilentView.startAnimation(fadeoutAnim);
		} else {
			// Any ringer mode other than normal, including vibrate, shows the silent icon.
			mSilentView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mSilentView.startAnimation(fadeinAnim);
			else
				mSilentView.startAnimation(fadeinInstantAnim);
		}
        // Vibrate
        if ((am.getRingerMode() == AudioManager.RINGER_MODE_SILENT && am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) ||
            am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) != AudioManager.VIBRATE_SETTING_ON ){
			// Hidden when the ringer is silent or the ringer vibrate setting is not on; for
			// example, a normal ringer with vibrate on shows the icon, and a silent ringer with
			// vibrate on hides it.
			mVibrateView.startAnimation(fadeoutAnim);
		} else {
			mVibrateView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mVibrateView.startAnimation(fadeinAnim);
			else
				mVibrateView.startAnimation(fadeinInstantAnim);
		}
 
        // Brightness
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) == MAXIMUM_BACKLIGHT) {
			// Lit only at exactly 255, so the 254 that the toggle can set reads as off.
			mFastBrightView.setVisibility(ImageView.VISIBLE);
			if (isAnimate)
				mFastBrightView.startAnimation(fadeinAnim);
			else
				mFastBrightView.startAnimation(fadeinInstantAnim);
		} else {
			mFastBrightView.startAnimation(fadeoutAnim);
		}
        } catch(Exception e) {
            // A failure stops the redraw partway, and icons after the failing check keep their
            // previous state.
            e.printStackTrace();
        }
    }

	
    @Override
    protected void onResume() {
	// Skipped on the first resume after onCreate, which has already drawn the icons.
	if(mIsSettingUpdated)
	{
	   mIsSettingUpdated = false;
           setSettings(false);
	}
	super.onResume();
    }

    @Override
    protected void onStop() {
	// Any stop, such as opening the GPS or sound settings screen, marks the icons as stale.
	mIsSettingUpdated = true;
	super.onStop();
    }

	
	// When touching the frame image
    public boolean onTouch(View v, MotionEvent event) {
		// Only the frame view is handled, and any other view falls through and still returns true.
		switch(v.getId()) {
		case R.id.frame:
				// A tap fires on lift. Returning true below consumes the whole gesture, which lets
				// the up event reach this listener.
				if(MotionEvent.ACTION_UP == event.getAction()) {

					boolean isIn = false;
					int region = 0;
					// Regions are tested in list order, and the first hit wins.
					for(Map<String, Object> mMap : regions) {

						int[] regionX = (int[])mMap.get("regionX");
						int[] regionY = (int[])mMap.get("regionY");
						// Inside region or not
						boolean isInRegion = false;

						int polySides = regionX.length;
						int i, j=polySides-1 ;

						// Even-odd ray test: for each edge (j, i) that straddles the tap's y, the
						// crossing count toggles when the edge's x at that y lies left of the tap,
						// and an odd count means inside. The straddle check keeps
						// regionY[j]-regionY[i] nonzero, and the float from getY keeps the
						// division fractional.
						for (i=0 ; i<polySides; i++) {

						     // Example, a tap at (130, 250) against the vibrate region: edge (3,0)
						     // spans 207..262 and crosses at x ≈ 79, which is less than 130, so it
						     // toggles once. Edge (1,2) crosses at x = 154, which is not left of
						     // the tap, and the other two edges miss y = 250. One crossing, so the
						     // tap hits vibrate.
						     if ((regionY[i] < event.getY() && regionY[j]>=event.getY()) || regionY[j] < event.getY() && regionY[i]>=event.getY()) {
						         if (regionX[i]+(event.getY()-regionY[i])/(regionY[j]-regionY[i])*(regionX[j]-regionX[i])<event.getX()) {
									isInRegion = !isInRegion;
						         }
						     }
						     // j trails i, so the first edge joins the last vertex to the first.
						     j=i; 
						}

						if (isInRegion) {
							region = (Integer)mMap.get("id");
							isIn = true;
							break;
						}
					}
					if(isIn) 
						onClick(region);
				}
			break;
		}

		return true;
    }

    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered, because onCreate failed before it got there
			e.printStackTrace();
		}

		mHandler = null;
		mIntent = null;
		loadImages = null;
		mSettingView = null;        
	}
	
    /**
     * Created while the activity is constructed on the main thread, so mSettingView runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Ends a pending toggle. Wifi and service-state broadcasts count only while mIsStateChanged is
     * set, and a wifi state change counts only once wifi reports disabled; bluetooth broadcasts
     * always count. A counted broadcast either consumes the mIsWifiEnabled skip flag, or hides the
     * spinner, disarms mIsStateChanged and redraws.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ((mIsStateChanged
					&& ("android.intent.action.SERVICE_STATE".equals(intent.getAction())
					|| ((((WifiManager) getSystemService(WIFI_SERVICE)).getWifiState() ==
						WifiManager.WIFI_STATE_DISABLED) && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
		            || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())))
					|| "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED".equals(intent.getAction())) {
					if (mIsWifiEnabled) {
						mIsWifiEnabled = false;
                    } else {
						mIsStateChanged = false;
						ProgressBar spinner = (ProgressBar) findViewById(R.id.loading_img);
						spinner.setVisibility(View.GONE);
                        mLoadingView.setVisibility(View.GONE);
						setSettings(false);
					}
			}

		}
    };
	
	/**
	 * Only the done button is registered for clicks, and it closes the panel.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.s_btn_done:
			finish();
			break;
		}	
	}  
    
	/**
	 * Binds every view field and applies the current skin's drawables. Any exception propagates to
	 * onCreate, which then skips the rest of its setup, including registering the receiver.
	 */
	private void setTheme() throws Exception {

       Skin currentSkin = Skin.getInstance(this);
  
        mFrameView = (ImageView) findViewById(R.id.frame);
        mFrameBackGroundView = (ImageView) findViewById(R.id.frame_background);
		mGpsView = (ImageView) findViewById(R.id.s_gps_on);
		mAirplaneView = (ImageView) findViewById(R.id.s_airplane_on);
		mWifiView = (ImageView) findViewById(R.id.s_wifi_on);
		mSilentView = (ImageView) findViewById(R.id.s_silent_on);
		mVibrateView = (ImageView) findViewById(R.id.s_vibrate_on);
		mFastBrightView = (ImageView) findViewById(R.id.s_fastbright_on);
		mBluetoothView = (ImageView) findViewById(R.id.s_bluetooth_on);
        mDoneBtnView = (ImageView) findViewById(R.id.s_btn_done);
        mLoadingView = (ImageView) findViewById(R.id.bg_loading);


        // Each skin image replaces the layout's default only when the skin provides one.
        Drawable mFrame = currentSkin.getDrawableByName(FRAME_IMG);
        if (mFrame != null) {
            mFrameView.setImageDrawable(mFrame);
        }

        // The blank tile always gets a drawable: it comes from the bundled resource when the skin
        // lacks one.
        mBlankOffDrawable = currentSkin.getDrawableByName(BLANKOFF_IMG);
        if(mBlankOffDrawable == null) {
            mBlankOffDrawable = getResources().getDrawable(R.drawable.s_blank_off);
        }

        Drawable mFrameBackGround = currentSkin.getDrawableByName(FRAME_BACKGROUND);
        if (mFrameBackGround != null) {
            mFrameBackGroundView.setImageDrawable(mFrameBackGround);
        }
      
        Drawable mDoneBtn = currentSkin.getDrawableByName(DONE_BTN_IMG);
        if (mDoneBtn != null) {
            mDoneBtnView.setImageDrawable(mDoneBtn);
        }

		Drawable mLoadingBg = currentSkin.getDrawableByName(LOADING_BTN_IMG);
		if (mLoadingBg != null) {
			mLoadingView.setImageDrawable(mLoadingBg);
		}

		Drawable mGpsOn = currentSkin.getDrawableByName(GPS_ON_IMG);
        if (mGpsOn != null) {
            mGpsView.setImageDrawable(mGpsOn);
        }

		Drawable mBluetoothOn = currentSkin.getDrawableByName(BLUETOOTH_ON_IMG);
        if (mBluetoothOn != null) {
            mBluetoothView.setImageDrawable(mBluetoothOn);
        }

		Drawable mVibrateOn = currentSkin.getDrawableByName(VIBRATE_ON_IMG);
        if (mVibrateOn != null) {
            mVibrateView.setImageDrawable(mVibrateOn);
        }

		Drawable mAirplaneOn = currentSkin.getDrawableByName(AIRPLANE_ON_IMG);
        if (mAirplaneOn != null) {
            mAirplaneView.setImageDrawable(mAirplaneOn);
        }

		Drawable mWifiOn = currentSkin.getDrawableByName(WIFI_ON_IMG);
        if (mWifiOn != null) {
            mWifiView.setImageDrawable(mWifiOn);
        }

		Drawable mSilentOn = currentSkin.getDrawableByName(SILENT_ON_IMG);
        if (mSilentOn != null) {
            mSilentView.setImageDrawable(mSilentOn);
        }

		Drawable mFastBrightOn = currentSkin.getDrawableByName(FAST_BRIGHT_ON_IMG);
        if (mFastBrightOn != null) {
            mFastBrightView.setImageDrawable(mFastBrightOn);
        }

	}	

}
