/*
 * Settings callback that moves one camera mode a fixed number of steps through its table of
 * allowed values. It reads the mode, context, table and step from the listener that created it.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraSettings;

import options.Column;
import options.OptionTable;

public final class CameraIncrementCallback implements CameraThread.SettingsCallback {
	public final CameraIncrementListener outer;

	@Override public final void onSettings(
		CameraSettings settings) { 
		String state = settings.getValue(outer.context, outer.mode);
		OptionTable values = outer.values;
		Column valueColumn = CameraSettings.valueColumn;
		// indexOf gives -1 when the current value is not in the table, and the target is then row
		// 0. Example: with 5 rows, the current value at row 3 and increment 4, the target is
		// min(max(7, 0), 4) = 4.
		int index = values.indexOf(state, valueColumn);
		/* Step from the current value and clamp to the list */
		int target = Math.min(Math.max(index == -1 ? 0 : index + outer.increment, 0),
			outer.values.size() - 1);
		outer.rolling.server.setSetting(outer.mode, (String) outer.values.get(target, valueColumn));
	}

	public CameraIncrementCallback(CameraIncrementListener outer) {
		this.outer = outer;
	}

	@Override public final CameraThread.Query getQuery() {
		return null;
	}
}
