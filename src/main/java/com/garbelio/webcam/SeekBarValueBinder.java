package com.garbelio.webcam;

import android.content.Context;
import android.widget.SeekBar;

import com.garbelio.webcam.CameraParameterKey.Mode;
import com.garbelio.webcam.Rolling.SeekBarBinding;
import com.garbelio.webcam.utils.WebcamState;

import tables.Token;

/**
 * Keeps a seek bar's position equal to the table index of the current value for one mode.
 */
public final class SeekBarValueBinder extends SeekBarBinding {
	public final Mode mode;
	public final Context context;

	@Override
	public boolean update(Object value, Mode activeMode) {
		WebcamState state = (WebcamState) value;
		// A null active mode means a full refresh, so every binder updates; otherwise only the
		// binder for that mode updates.
		if (activeMode == null || activeMode == mode) {
			Token table = state.tokenFor(context, mode);
			currentValue = table.indexOf(state.keyFor(context, mode),
					WebcamState.KEY_INDEX);

			// fall back to the first entry when the current value is not in the table
			if (currentValue < 0)
				currentValue = 0;

			return true;
		}
		return false;
	}

	public SeekBarValueBinder(Rolling rolling, SeekBar host, Mode mode,
			Context context) {
		super(host);
		this.mode = mode;
		this.context = context;
	}
}
