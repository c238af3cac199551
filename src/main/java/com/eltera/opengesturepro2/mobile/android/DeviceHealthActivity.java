/*
 * Shows a device health screen with internal (data partition) and external storage as totals, used
 * and free amounts with progress bars, plus the battery level and charge status. onCreate
 * registers a battery-changed receiver first, then reads storage once through StatFs and fills the
 * views, applying skin drawables where the skin has them. The receiver rewrites the battery bar
 * and labels on every broadcast until onDestroy unregisters it. Tapping the outer layout closes
 * the screen.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.util.ProgressBar;

import java.io.File;

public class DeviceHealthActivity extends Activity implements OnClickListener {

	/**
	 * Returned by the external size methods when storage is not mounted.
	 */
	static final int ERROR = -1;
	/**
	 * Skin drawable names; when the skin has none by these names, the layout's own backgrounds
	 * stay.
	 */
	private final String DEVICE_HEALTH_BG = "status_bg_frame";
	private final String STATUS_DIVIDER = "status_divider";

	private ProgressBar mProgbarBattery;
	private TextView mTxtBatteryLevel, mTxtBatteryStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Battery-changed is a sticky broadcast, so the receiver also gets the current state
			// soon after registering, not only on the next change.
			registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Must come before setContentView, which is why the receiver is registered first and
			// the layout second.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.phone_status);
			// The leading space separates each label from the size text it is appended to.
			String label_available = " " + getString(R.string.val_label_Available);
			String label_used = " " + getString(R.string.val_label_Used);

			// External sizes are ERROR (-1) when storage is not mounted; they are shown as 0.
			final long totalExtMem = Math.max(0, getTotalExternalMemorySize());
			final long totalIntMem = getTotalInternalMemorySize();

			final long AvalIntMem = getAvailableInternalMemorySize();
			final long AvalExtMem = Math.max(0, getAvailableExternalMemorySize());

			Skin skin = Skin.getInstance(this);
			Drawable bg = skin.getDrawableByName(DEVICE_HEALTH_BG);
			if (bg != null) {
				findViewById(R.id.phone_status_child).setBackgroundDrawable(bg);
			}

			bg = skin.getDrawableByName(STATUS_DIVIDER);
			if (bg != null) {
				((ImageView) findViewById(R.id.status_divider)).setImageDrawable(bg);
				((ImageView) findViewById(R.id.status_divider1)).setImageDrawable(bg);
			}

			ProgressBar progbarIntMem = (ProgressBar) findViewById(R.id.progbar_int_mem);
			TextView txtTotalIntMem = (TextView) findViewById(R.id.total_int_mem);
			TextView txtUsedIntMem = (TextView) findViewById(R.id.int_mem_used);
			TextView txtAvalIntMem = (TextView) findViewById(R.id.int_mem_available);

			ProgressBar progbarExtMem = (ProgressBar) findViewById(R.id.progbar_ext_mem);
			TextView txtTotalExtMem = (TextView) findViewById(R.id.total_ext_mem);
			TextView txtUsedExtMem = (TextView) findViewById(R.id.ext_mem_used);
			TextView txtAvalExtMem = (TextView) findViewById(R.id.ext_mem_available);

			// The child also gets a listener so taps inside the panel are consumed there and reach
			// the default branch of onClick; only taps on the parent outside it close the screen.
			findViewById(R.id.phone_status_parent).setOnClickListener(this);
			findViewById(R.id.phone_status_child).setOnClickListener(this);

			// Init battery UI
			mProgbarBattery = (ProgressBar) findViewById(R.id.progbar_battery);
			mTxtBatteryStatus = (TextView) findViewById(R.id.battery_status);
			mTxtBatteryLevel = (TextView) findViewById(R.id.battery_available);

			// With max 100, the raw level extra is shown directly as a percentage.
			mProgbarBattery.setMax(100);

			// Bars are scaled in MB, e.g. 8,589,934,592 bytes gives max 8192, and used space too.
			progbarIntMem.setMax((int) (totalIntMem >> 20));
			// Used space is total minus blocks available to apps, so blocks reserved for the
			// system count as used.
			progbarIntMem.setProgress((int) ((totalIntMem - AvalIntMem) >> 20));
			txtTotalIntMem.setText(getString(R.string.val_label_memory) + " " + formatSize(totalIntMem, true));
			txtAvalIntMem.setText("|    " + formatSize(AvalIntMem, true) + label_available);
			txtUsedIntMem.setText(formatSize((totalIntMem - AvalIntMem), true) + label_used);

			// When external storage is unmounted both values are 0, giving an empty bar and texts
			// such as "0" with no unit, since formatSize adds units only from 1024 bytes up.
			progbarExtMem.setMax((int) (totalExtMem >> 20));
			progbarExtMem.setProgress((int) ((totalExtMem - AvalExtMem) >> 20));
			txtTotalExtMem.setText(getString(R.string.val_label_sdcard) + " " + formatSize(totalExtMem, true));
			txtAvalExtMem.setText("|    " + formatSize(AvalExtMem, true) + label_available);
			txtUsedExtMem.setText(formatSize((totalExtMem - AvalExtMem), true) + label_used);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Defaults to 0, which matches no case, so a missing status shows the unknown
				// text.
				int status = intent.getExtras().getInt(BatteryManager.EXTRA_STATUS, 0);

				// The same level extra drives both the bar and the percentage label; a missing
				// level shows 0%.
				mProgbarBattery.setProgress(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
				mTxtBatteryLevel.setText(new StringBuilder(String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)))
						.append("%").toString());

				switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						mTxtBatteryStatus.setText(R.string.val_battery_status_charging);
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						mTxtBatteryStatus.setText(R.string.val_battery_status_discharging);
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						mTxtBatteryStatus.setText(R.string.val_battery_status_notcharging);
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						mTxtBatteryStatus.setText(R.string.val_battery_status_full);
						break;
					default:
						mTxtBatteryStatus.setText(R.string.val_battery_status_unkonwn);
				}
			} catch (Exception e) {
				// Also covers null battery views when onCreate failed before finding them.
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws when the receiver is not registered, for example if
			// registering failed in onCreate; that is caught here.
			unregisterReceiver(mBatteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a fully mounted volume counts; a read-only mount reports unavailable and the size
	 * methods return ERROR.
	 */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableInternalMemorySize() throws Exception {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Block size and count are held as long before multiplying, so volumes above 2 GB don't
		// overflow int.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static long getTotalInternalMemorySize() throws Exception {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static long getAvailableExternalMemorySize() throws Exception {
		// Stays ERROR unless storage is mounted.
		long mSize = DeviceHealthActivity.ERROR;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			mSize = availableBlocks * blockSize;
		}
		return mSize;
	}

	public static long getTotalExternalMemorySize() throws Exception {
		long mSize = DeviceHealthActivity.ERROR;
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			mSize = totalBlocks * blockSize;
		}
		return mSize;
	}

	/**
	 * Converts bytes to KB, then to MB if still 1024 or more, never further, so 5 GB reads "5,120
	 * MB".
	 */
	public static String formatSize(long size, boolean isWithSuffix) throws Exception {
		String suffix = null;

		if (size >= 1024) {
			suffix = " KB";
			// size / 1024 is long division, so the value is truncated before Math.round, e.g.
			// 2,047 bytes gives 1 KB.
			size = Math.round(size / 1024);
			if (size >= 1024) {
				suffix = " MB";
				size = Math.round(size / 1024);
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Commas and the unit are added only when a unit applies and isWithSuffix is true;
		// otherwise the bare number is returned, e.g. 500 bytes gives "500".
		if (suffix != null && isWithSuffix)
			 {
			// Inserts a comma every three digits from the right, e.g. "1048576" gets commas at
			// offsets 4 then 1, giving "1,048,576".
			int commaOffset = resultBuffer.length() - 3;

			while (commaOffset > 0) {
				resultBuffer.insert(commaOffset, ',');
				commaOffset -= 3;
			}
			resultBuffer.append(suffix);
		}
		return resultBuffer.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.phone_status_parent:
				finish();
				break;
			default:
				break;
		}
	}
}
