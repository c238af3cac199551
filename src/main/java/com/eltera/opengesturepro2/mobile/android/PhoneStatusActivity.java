/*
 * Shows internal storage, external storage and battery state on one screen. onCreate reads the
 * storage sizes once through the static StatFs helpers and fills two progress bars and their
 * labels. It then registers a receiver that keeps the battery bar and status text current until
 * onDestroy unregisters it. The battery fields must be assigned before that registration, because
 * the receiver writes to them. A tap on the parent view closes the screen.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class PhoneStatusActivity extends Activity implements View.OnClickListener {

	/**
	 * Returned by the external-size helpers when storage is not mounted.
	 */
	static final int ERROR = -1;
	
	private ProgressBar mProgbarBattery;
	private TextView mTxtBatteryLevel;
	private TextView mTxtBatteryStatus;
	
	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so this also runs right after registration
	 * with the last known state and fills the views without waiting for a change.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				// A default of 0 matches none of the status cases below, so a missing status shows
				// the unknown text. A null extras bundle throws here, and the catch logs it.
				int status = extras.getInt(BatteryManager.EXTRA_STATUS, 0);
				// The level goes straight into the bar, whose max is 100 (set in onCreate), so a
				// level of 57 fills 57 of 100 steps.
				mProgbarBattery.setProgress(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
				mTxtBatteryLevel.setText(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) + "%");
				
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
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// This must come before setContentView, or Android throws when the feature is
			// requested.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.phone_status);
			
			String s_AvailableLabel = " " + getString(R.string.val_label_Available);
			String s_UsedLabel = " " + getString(R.string.val_label_Used);
			
			// External sizes are ERROR (-1) when storage is not mounted; they are shown as 0.
			long totalExtMem = Math.max(0, getTotalExternalMemorySize());
			long totalIntMem = getTotalInternalMemorySize();
			long AvalIntMem = getAvailableInternalMemorySize();
			long AvalExtMem = Math.max(0, getAvailableExternalMemorySize());
			
			ProgressBar progbarIntMem = (ProgressBar) this.findViewById(
					R.id.progbar_int_mem);
			TextView txtTotalIntMem = (TextView) this.findViewById(
					R.id.total_int_mem);
			TextView txtUsedIntMem = (TextView) this.findViewById(
					R.id.int_mem_used);
			TextView txtAvalIntMem = (TextView) this.findViewById(
					R.id.int_mem_available);
			
			ProgressBar progbarExtMem = (ProgressBar) this.findViewById(
					R.id.progbar_ext_mem);
			TextView txtTotalExtMem = (TextView) this.findViewById(
					R.id.total_ext_mem);
			TextView txtUsedExtMem = (TextView) this.findViewById(
					R.id.ext_mem_used);
			TextView txtAvalExtMem = (TextView) this.findViewById(
					R.id.ext_mem_available);
			
			// The child also gets a listener, so taps on it are consumed and do not reach the
			// parent, while onClick ignores them.
			this.findViewById(R.id.phone_status_parent).setOnClickListener(this);
			this.findViewById(R.id.phone_status_child).setOnClickListener(this);
			
			mProgbarBattery = (ProgressBar) this.findViewById(R.id.progbar_battery);
			mTxtBatteryStatus = (TextView) this.findViewById(R.id.battery_status);
			mTxtBatteryLevel = (TextView) this.findViewById(R.id.battery_available);
			
			mProgbarBattery.setMax(100);
			// the bars are scaled in MB, both the total and the used space
			progbarIntMem.setMax((int) (totalIntMem >> 20));
			// Shifting by 20 converts bytes to MB and keeps the values within int. For example, 8
			// GiB total with 3 GiB free gives max 8192 and progress 5120.
			progbarIntMem.setProgress((int) ((totalIntMem - AvalIntMem) >> 20));
			txtTotalIntMem.setText(getString(R.string.val_label_memory) + " " + 
					formatSize(totalIntMem, true));
			txtAvalIntMem.setText("|    " + formatSize(
					AvalIntMem, true) + s_AvailableLabel);
			txtUsedIntMem.setText(formatSize(totalIntMem - AvalIntMem, true)
					+ s_UsedLabel);
			
			// With external storage unmounted, both sizes are clamped to 0, so the bar has max 0
			// and every label reads 0 with no unit.
			progbarExtMem.setMax((int) (totalExtMem >> 20));
			progbarExtMem.setProgress((int) ((totalExtMem - AvalExtMem) >> 20));
			txtTotalExtMem.setText(getString(R.string.val_label_sdcard) + " " + 
					formatSize(totalExtMem, true));
			txtAvalExtMem.setText("|    " + formatSize(
					AvalExtMem, true) + s_AvailableLabel);
			txtUsedExtMem.setText(formatSize(totalExtMem - AvalExtMem, true)
					+ s_UsedLabel);
			
			// Registered last, after every view it touches has been looked up.
			registerReceiver(mBatteryReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(mBatteryReceiver);
	}

	/**
	 * 
	 * @return True if external memory is available.
	 */
	public static boolean externalMemoryAvailable() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage reports false.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * 
	 * @return Number of bytes available on internal memory.
	 */
	public static long getAvailableInternalMemorySize() {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are long, so the product cannot overflow int. For example, 1,000,000
			// blocks of 4096 bytes gives 4,096,000,000 bytes.
			return availableBlocks * blockSize;
	}
	
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 
	 * @return Number of bytes available on external storage. -1 if no external
	 *         is available.
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		}
		// Callers in onCreate clamp this to 0 before display.
		return ERROR;
	}
	
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		}
		return ERROR;
	}
	/**
	 * Divides by 1024 at most twice, so units stop at MB and sizes under 1024 stay in bytes with
	 * no suffix. For example, 5368709120 bytes becomes 5242880 KB, then "5,120 MB".
	 */
	public static String formatSize(long size, boolean isWithSuffix) {
		String suffix = null;
		
		if (size >= 1024) {
			suffix = " KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = " MB";
				size /= 1024;
			}
		}
		
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		
		// Commas are inserted from the right, and an insertion does not move the characters to its
		// left, so the remaining offsets stay valid. For example, "1234567" has length 7, giving
		// offset 4 ("1234,567") and then offset 1 ("1,234,567").
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		
		// The suffix is null when the size was under 1024, and isWithSuffix false drops the unit
		// in every case.
		if (suffix != null && isWithSuffix)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	@Override
	public void onClick(View v) {
		// Only the parent view closes the screen.
		switch(v.getId()) {
		case R.id.phone_status_parent: {
			finish();
			break;
		}}
	}
}
