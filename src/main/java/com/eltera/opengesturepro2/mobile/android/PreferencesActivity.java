/*
 * Builds the settings screen in code, under a custom title bar, as three categories of
 * preferences. Their keys come from string resources and are stored in the default shared
 * preferences, where check boxes and lists save their values when changed. Defaults are given only
 * when a key is not yet stored, so on first run the animations are on and the lists show their
 * default values. The screen-count list is added only when Launcher.sIsAdEnabled is false. A
 * GestureSensitivityPreference ends the last category.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.util.GestureSensitivityPreference;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Supporting Custom title
		PreferencesActivity.this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature is requested before this call, because PreferenceActivity sets
		// its content view here.
		super.onCreate(savedInstanceState);
		// The header layout becomes available only after super.onCreate, and it supplies the
		// header_title view filled on the next line.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		((TextView)findViewById(R.id.header_title)).setText(getString(R.string.val_preferences_title));
		// The hierarchy is built on every creation, so stored values are read fresh each time the
		// screen opens.
		setPreferenceScreen(createPreferenceHierarchy());
	
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		// The root is created by the activity's preference manager, so every preference added
		// under it reads and writes the same shared preferences.
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		
		// Get the default shared preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		PreferenceCategory gestureShortcutCategory = new PreferenceCategory(this);
		gestureShortcutCategory.setTitle(R.string.val_preferences_custom_title);
		root.addPreference(gestureShortcutCategory);
		
		CheckBoxPreference togglePref = new CheckBoxPreference(this);
		togglePref.setTitle(R.string.val_gesture_shortcut_title);
		togglePref.setSummary(R.string.val_gesture_shortcut_description);
		// No default is set, so this box shows unchecked until the user stores a value.
		togglePref.setKey(getString(R.string.key_is_gesture_on_camera));
		gestureShortcutCategory.addPreference(togglePref);
		
		PreferenceCategory animationCategory = new PreferenceCategory(this);
		animationCategory.setTitle(R.string.val_preferences_animation_label);
		root.addPreference(animationCategory);
		
		// CheckBoxPreference for gesture animation
		CheckBoxPreference gestureAnimationToggle = new CheckBoxPreference(this);
		gestureAnimationToggle.setTitle(R.string.val_gesture_animation_title);
		gestureAnimationToggle.setSummary(R.string.val_gesture_animation_description);
		gestureAnimationToggle.setKey(getString(R.string.key_gesture_animation));
		// The box is checked only when nothing is stored yet, and a stored value replaces this
		// when the preference is attached.
		if (!sharedPref.contains(getString(R.string.key_gesture_animation)))
			gestureAnimationToggle.setChecked(true);
		animationCategory.addPreference(gestureAnimationToggle);
		
		// CheckBoxPreference for settings animation
		CheckBoxPreference settingAnimationToggle = new CheckBoxPreference(this);
		settingAnimationToggle.setTitle(R.string.val_settings_animation_title);
		settingAnimationToggle.setSummary(R.string.val_settings_animation_description);
		settingAnimationToggle.setKey(getString(R.string.key_settings_animation));
		// Same first-run rule as the gesture animation box: on unless a value is already stored.
		if (!sharedPref.contains(getString(R.string.key_settings_animation)))
			settingAnimationToggle.setChecked(true);
		animationCategory.addPreference(settingAnimationToggle);
		
		PreferenceCategory homeScreenCategory = new PreferenceCategory(this);
		homeScreenCategory.setTitle(R.string.val_preferences_user_label);
		root.addPreference(homeScreenCategory);
		
		// List preference for what to show when swiped down
		ListPreference downSwipeListPreference = new ListPreference(this);
		downSwipeListPreference.setEntries(R.array.down_swipe_item_list);
		downSwipeListPreference.setEntryValues(R.array.down_swipe_item_list_values);
		downSwipeListPreference.setDialogTitle(R.string.val_preferences_down_swipe_dialog_title);
		// The default is given only for a missing key, so a stored choice is never overridden. The
		// key is set afterwards, and the default takes effect when the preference is attached.
		if (!sharedPref.contains(getString(R.string.key_down_swipe)))
			downSwipeListPreference.setDefaultValue(getString(R.string.val_down_swipe_default_value));
		downSwipeListPreference.setKey(getString(R.string.key_down_swipe));
		downSwipeListPreference.setTitle(R.string.val_preferences_down_swipe_title);
		downSwipeListPreference.setSummary(R.string.val_preferences_down_swipe_description);
		homeScreenCategory.addPreference(downSwipeListPreference);
		
		// List preference for the number of screens
		if (!Launcher.sIsAdEnabled) {
			// This list is built only while ads are disabled, so with ads enabled the screen count
			// cannot be changed here.
			ListPreference screenCountPreference = new ListPreference(this);
			screenCountPreference.setEntries(R.array.screens);
			screenCountPreference.setEntryValues(R.array.screen_values);
			screenCountPreference.setDialogTitle(R.string.val_preference_screen_count_dialog_title);
			if (!sharedPref.contains(getString(R.string.key_screen_count)))
				screenCountPreference.setDefaultValue(getString(R.string.val_screen_count_default_value));
			screenCountPreference.setKey(getString(R.string.key_screen_count));
			screenCountPreference.setTitle(R.string.val_preferences_screen_count_title);
			screenCountPreference.setSummary(R.string.val_preference_screen_count_description);
			homeScreenCategory.addPreference(screenCountPreference);
		}
		
		// Custom Dialog preference for gesture sensitivity
		DialogPreference dialogPreference = new GestureSensitivityPreference(this, null);
		// Added last, so it appears at the bottom of the home screen category.
		homeScreenCategory.addPreference(dialogPreference);
		
		// The finished hierarchy is handed to setPreferenceScreen in onCreate.
		return root;
	}
}
