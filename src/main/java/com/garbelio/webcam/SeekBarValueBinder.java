/*
 * Maps a camera mode's current value to a seek bar position. When the change concerns this
 * binder's mode, or no mode is given, it stores the value's index in that mode's choices as
 * currentValue and reports true.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.widget.SeekBar;

import com.garbelio.webcam.CameraControl.Mode;
import com.garbelio.webcam.Rolling.SeekBarBinding;
import com.garbelio.webcam.utils.CameraSettings;

public final class SeekBarValueBinder extends SeekBarBinding {
	public final Mode mode;
	public final Context context;

	@Override
	public boolean onModeChanged(CameraSettings value, Mode activeMode) {
		CameraSettings state = value;
		if (activeMode == null || activeMode == mode) {
			currentValue = state.choices.get(mode).indexOf(state.getValue(context, mode));

			// fall back to the first entry when the current value is not in the table
			if (currentValue < 0)
				currentValue = 0;

			return true;
		}
		return false;
	}

	public SeekBarValueBinder(Rolling rolling, SeekBar host, Mode mode,
			Context context) {
		rolling.super(host);
		this.mode = mode;
		this.context = context;
	}
}
