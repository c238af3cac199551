/*
 * Keeps the sensitivity as one of three threshold strings from resources. onBindDialogView checks
 * the radio button whose threshold equals the stored string, using medium when nothing is stored,
 * and keeps the dialog view. onDialogClosed, on OK only, stores the threshold of the checked
 * button. BUTTONS and THRESHOLDS must therefore stay in the same order.
 */
package com.eltera.opengesturepro2.mobile.android.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.eltera.opengesturepro2.mobile.android.R;

/**
 * Lets the user pick low, medium or high gesture sensitivity; the chosen match threshold is stored
 * as a string under key_sensitivity_level.
 */
public class GestureSensitivityPreference extends DialogPreference {

	/**
	 * Index i pairs each button with its threshold in THRESHOLDS.
	 */
	private static final int[] BUTTONS = {R.id.low, R.id.medium, R.id.high};
	private static final int[] THRESHOLDS = {R.string.val_base_sensitivity, R.string.val_default_sensitivity,
			R.string.val_max_sensitivity};
	private View mDialogView;

	public GestureSensitivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKey(context.getString(R.string.key_sensitivity_level));
		setTitle(R.string.val_preference_sensitivity_title);
		setSummary(R.string.val_preference_sensitivity_summery);
		setDialogTitle(R.string.val_preference_sensitivity_dialog_title);
		setDialogLayoutResource(R.layout.gesture_sensitivity_preference);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Kept so that onDialogClosed can read the buttons of this dialog.
		mDialogView = view;
		// A stored string that matches none of the three thresholds leaves every button unchecked.
		String current = getPersistedString(getContext().getString(R.string.val_default_sensitivity));
		for (int i = 0; i < BUTTONS.length; i++) {
			((RadioButton) view.findViewById(BUTTONS[i])).setChecked(current.equals(getContext().getString(THRESHOLDS[i])));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Runs only on a positive close; if no button is checked, nothing is stored and the old
		// value stays.
		for (int i = 0; positiveResult && i < BUTTONS.length; i++) {
			if (((RadioButton) mDialogView.findViewById(BUTTONS[i])).isChecked()) {
				persistString(getContext().getString(THRESHOLDS[i]));
			}
		}
	}
}
