/*
 * Stores the inverse of the checkbox state as the ShowBeware flag, so checking "don't show again"
 * turns the warning off.
 */
package com.garbelio.webcam.configpages;

import android.widget.CompoundButton;

import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

public final class BewareCheckedListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PrefStore.setBool(BoolKey.ShowBeware, !isChecked);
	}
}
