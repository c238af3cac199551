/*
 * Stand-in for the system Settings app's LocalBluetoothManager, which no registry serves. It is a
 * small working replacement over android.bluetooth.BluetoothAdapter with only the members that
 * PhoneSettingsActivity calls, and it broadcasts each state step under the old system action.
 */
package com.android.settings.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class LocalBluetoothManager {

	/** The action under which the old system told of each bluetooth state step. */
	private static final String ACTION_STATE_CHANGED = "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED";
	private static final String EXTRA_STATE = "android.bluetooth.intent.BLUETOOTH_STATE";

	private static LocalBluetoothManager sInstance;
	private final Context mContext;
	private final BluetoothAdapter mAdapter;

	private LocalBluetoothManager(Context context) {
		mContext = context.getApplicationContext();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Null on a device without bluetooth. */
	public static LocalBluetoothManager getInstance(Context context) {
		if (sInstance == null && BluetoothAdapter.getDefaultAdapter() != null) {
			sInstance = new LocalBluetoothManager(context);
		}
		return sInstance;
	}

	/** 0 off, 1 turning on, 2 on, 3 turning off. */
	public int getBluetoothState() {
		switch (mAdapter.getState()) {
			case BluetoothAdapter.STATE_TURNING_ON:
				return 1;
			case BluetoothAdapter.STATE_ON:
				return 2;
			case BluetoothAdapter.STATE_TURNING_OFF:
				return 3;
			default:
				return 0;
		}
	}

	public void setBluetoothEnabled(boolean enabled) {
		broadcastState(enabled ? 1 : 3);
		if (enabled) {
			mAdapter.enable();
		} else {
			mAdapter.disable();
		}
		broadcastState(getBluetoothState());
	}

	private void broadcastState(int state) {
		mContext.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
	}
}
