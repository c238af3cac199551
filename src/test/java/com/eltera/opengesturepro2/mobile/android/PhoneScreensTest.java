/*
 * Robolectric tests for the phone status screens, the phone settings screen and the help screen.
 * Each test starts the activity, feeds it system state through Robolectric shadows, settings and
 * broadcasts, and then checks views, system settings or started activities. Settings are driven by
 * taps at fixed coordinates on the frame view, so every coordinate pair here is tied to that
 * screen's region layout. The tests need the statics cleared before each run and depend on the
 * main looper being idled after each broadcast or tap.
 */
package com.eltera.opengesturepro2.mobile.android;

import static com.eltera.opengesturepro2.mobile.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

/** Phone status, phone settings and help. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {

    /**
     * Runs before each test so that no singleton still points at the previous test's application
     * or database.
     */
    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneStatusShowsStorageAndBatteryAndClosesOnATapOutsideItsPanel() {
        // With Robolectric's 4096-byte blocks, 524288 blocks give 2,048 MB of internal storage,
        // and 262144 free blocks give 1,024 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 524288, 262144, 262144);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external card has 262144 blocks, or 1,024 MB, of which 65536 blocks (256 MB) are
        // free, so 768 MB are used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 65536, 65536);
        // Both status screens must show the same figures from the same storage and battery state.
        for (Class<? extends Activity> screen : new Class[]{DeviceHealthActivity.class, PhoneStatusActivity.class}) {
            Activity status = Robolectric.buildActivity(screen).setup().get();
            // The battery broadcast is sent after setup, so the screen must take it through a
            // receiver it registered while starting; idling the looper delivers it.
            app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            idle(1);
            assertEquals("Phone memory 2,048 MB", text(status, R.id.total_int_mem));
            assertEquals("1,024 MB used", text(status, R.id.int_mem_used));
            assertEquals("|    1,024 MB available", text(status, R.id.int_mem_available));
            assertEquals("SD card 1,024 MB", text(status, R.id.total_ext_mem));
            // 768 is the megabytes used on the card: 1,024 total minus 256 available.
            assertEquals(768, ((ProgressBar) status.findViewById(R.id.progbar_ext_mem)).getProgress());
            assertEquals("80%", text(status, R.id.battery_available));
            assertEquals("Charging", text(status, R.id.battery_status));
            assertEquals(80, ((ProgressBar) status.findViewById(R.id.progbar_battery)).getProgress());

            // A click on the inner panel must not close the screen; only a click on the
            // surrounding parent does.
            status.findViewById(R.id.phone_status_child).performClick();
            assertFalse(status.isFinishing());
            status.findViewById(R.id.phone_status_parent).performClick();
            assertTrue(status.isFinishing());
        }
    }

    @Test
    public void formatSizeGivesKilobytesAndMegabytesInBothScreens() throws Exception {
        // Values below 1024 stay in bytes with no unit, and this screen adds no digit grouping to
        // them.
        assertEquals("1023", DeviceHealthActivity.formatSize(1023, true));
        // 1536 / 1024 is truncated to 1, so the half kilobyte is dropped.
        assertEquals("1 KB", DeviceHealthActivity.formatSize(1536, true));
        // 5 << 30 bytes is 5 GiB, or 5,120 MB; with false the unit and the grouping are both left
        // out.
        assertEquals("5,120 MB", DeviceHealthActivity.formatSize(5L << 30, true));
        assertEquals("5120", DeviceHealthActivity.formatSize(5L << 30, false));
        assertEquals("-1", DeviceHealthActivity.formatSize(-1, false));
        // The status screen groups digits even for byte values, unlike the health screen's "1023"
        // for the same input.
        assertEquals("1,023", PhoneStatusActivity.formatSize(1023, true));
        assertEquals("5,120", PhoneStatusActivity.formatSize(5L << 30, false));
    }

    private static PhoneSettingsActivity startPhoneSettings() {
        PhoneSettingsActivity settings = Robolectric.buildActivity(PhoneSettingsActivity.class).setup().get();
        idle(1);
        return settings;
    }

    /**
     * Taps through TestSupport.tap, which touches down and up at one point and then idles three
     * seconds.
     */
    private static void tapRegion(PhoneSettingsActivity settings, float x, float y) {
        tap(settings.findViewById(R.id.frame), x, y);
    }

    /**
     * Evaluates the icon's animation at its farthest time, so an alpha of 1 means the animation
     * ends fully visible.
     */
    private static boolean isFadedIn(View icon) {
        android.view.animation.Transformation transformation = new android.view.animation.Transformation();
        icon.getAnimation().getTransformation(Long.MAX_VALUE, transformation);
        return transformation.getAlpha() == 1f;
    }

    @Test
    public void phoneSettingsTogglesWhatIsTappedAndItsIconsFollow() {
        // A stored brightness is set before the screen starts, since that is the setting the
        // brightness toggle works from.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        PhoneSettingsActivity settings = startPhoneSettings();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        boolean wifiWasOn = wifi.isWifiEnabled();
        View spinner = settings.findViewById(R.id.loading_img);

        // Toggles Wi-Fi, and the loading spinner stays up until the screen hears a network state
        // change.
        tapRegion(settings, 72, 144);
        assertEquals(!wifiWasOn, wifi.isWifiEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // While the spinner is up this tap leaves the ringer at normal; the same tap repeated
        // after the spinner clears switches it to silent.
        tapRegion(settings, 195, 248);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Marks Wi-Fi on in secure settings, then broadcasts a network change so that the screen
        // clears the spinner and fades in the Wi-Fi icon.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.WIFI_ON, "1");
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle(1);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(isFadedIn(settings.findViewById(R.id.s_wifi_on)));

        tapRegion(settings, 195, 248);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(isFadedIn(settings.findViewById(R.id.s_silent_on)));

        // Bluetooth needs one idle second before the adapter reports enabled and the spinner is
        // gone.
        tapRegion(settings, 74, 188);
        idle(1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(isFadedIn(settings.findViewById(R.id.s_bluetooth_on)));

        // From the stored level of 100, this tap sets full brightness, 255.
        tapRegion(settings, 244, 125);
        assertEquals(255, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertTrue(isFadedIn(settings.findViewById(R.id.s_fastbright_on)));

        // Airplane mode is written to system settings and also broadcast with a "state" extra of
        // true. The spinner stays up until a service state broadcast arrives.
        tapRegion(settings, 196, 72);
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("state", false));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        app().sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        idle(1);
        assertTrue(isFadedIn(settings.findViewById(R.id.s_airplane_on)));

        // These two regions open the system security screen and the sound and display screen
        // instead of toggling anything.
        tapRegion(settings, 125, 71);
        assertEquals("com.android.settings.SecuritySettings", nextStarted().getComponent().getClassName());
        tapRegion(settings, 250, 190);
        assertEquals("com.android.settings.SoundAndDisplaySettings", nextStarted().getComponent().getClassName());

        settings.findViewById(R.id.s_btn_done).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void phoneSettingsClosesAfterAStartWithNoBrightnessSetting() {
        // Starts and destroys the screen with no brightness stored beforehand; the test passes if
        // neither step throws.
        Robolectric.buildActivity(PhoneSettingsActivity.class).setup().destroy();
    }

    @Test
    public void regionHitTestTakesOnlyTapsInsideARegion() {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        PhoneSettingsActivity settings = startPhoneSettings();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // (5, 5) and (155, 150) lie outside every region, so nothing toggles, nothing starts and
        // the spinner stays hidden.
        tapRegion(settings, 5, 5);
        tapRegion(settings, 155, 150);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(nextStarted());
        assertEquals(View.GONE, settings.findViewById(R.id.loading_img).getVisibility());
    }

    @Test
    public void brightnessCyclesBetweenFullAndTheSavedLevel() throws Exception {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        PhoneSettingsActivity settings = startPhoneSettings();
        // The brightness region alternates between 255 and the level that was stored before, here
        // 100.
        tapRegion(settings, 244, 125);
        assertEquals(255, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        tapRegion(settings, 244, 125);
        assertEquals(100, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // Stores 255 as the saved brightness, which is the same as full.
        app().getSharedPreferences(app().getString(R.string.val_shared_preferences), 0).edit()
                .putInt(app().getString(R.string.key_brightness), 255).commit();
        tapRegion(settings, 244, 125);
        tapRegion(settings, 244, 125);
        // With 255 saved, the two taps end at 254 instead of at the saved 255.
        assertEquals(254, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** The host keeps the vibrate setting, which Robolectric's audio manager does not. */
    @Implements(AudioManager.class)
    public static class VibrateSettingAudioManager extends ShadowAudioManager {
        /**
         * Indexed by vibrate type, 0 for ringer and 1 for notification; the zero start values read
         * as VIBRATE_SETTING_OFF.
         */
        private final int[] vibrateSettings = new int[2];

        @Implementation
        protected int getVibrateSetting(int vibrateType) {
            return vibrateSettings[vibrateType];
        }

        @Implementation
        protected void setVibrateSetting(int vibrateType, int vibrateSetting) {
            vibrateSettings[vibrateType] = vibrateSetting;
        }
    }

    @Test
    @Config(shadows = VibrateSettingAudioManager.class)
    @SuppressWarnings("deprecation")
    public void vibrateAndSilentFollowTheRingerRules() {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        PhoneSettingsActivity settings = startPhoneSettings();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Ringer vibration starts off, so the test can see the vibrate region switch it on.
        audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);

        // The silent tap first puts the ringer in silent mode; the vibrate tap from there gives
        // vibrate mode with ringer vibration on.
        tapRegion(settings, 195, 248);
        tapRegion(settings, 124, 243);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
        assertTrue(isFadedIn(settings.findViewById(R.id.s_vibrate_on)));

        // A second vibrate tap goes back to silent and turns ringer vibration off again.
        tapRegion(settings, 124, 243);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(AudioManager.VIBRATE_SETTING_OFF, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));

        // From silent, the silent tap followed by the vibrate tap ends in normal ringing with
        // ringer vibration left on.
        tapRegion(settings, 195, 248);
        tapRegion(settings, 124, 243);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
    }

    @Test
    public void helpShowsItsBoxOnFirstStartAndFullScreenFromTheMenu() {
        String firstTime = app().getString(R.string.key_is_first_time);
        // On a first start the help screen shows the checkbox and the continue button; clicking
        // the checkbox stores false for the help-display preference.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app(), HelpActivity.class).putExtra(firstTime, true)).setup().get();
        help.findViewById(R.id.show_help).performClick();
        assertFalse(app().getSharedPreferences(app().getString(R.string.val_shared_preferences), 0)
                .getBoolean(app().getString(R.string.key_is_help_display), true));
        help.findViewById(R.id.og_continue).performClick();
        assertTrue(help.isFinishing());

        // When the first-time extra is false, both controls are hidden and the help is shown full
        // screen.
        help = Robolectric.buildActivity(HelpActivity.class, new Intent(app(), HelpActivity.class).putExtra(firstTime, false))
                .setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.show_help).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.og_continue).getVisibility());
    }
}
