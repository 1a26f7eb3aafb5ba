/*
 * Settings callback that flips a camera mode between two values. If the current value equals first
 * it sets second; any other value, including an unknown one, sets first.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraSettings;

public final class CameraToggleCallback implements CameraThread.SettingsCallback {
	public final CameraToggleListener outer;

	@Override public final void onSettings(CameraSettings settings) { 
		String state = settings.getValue(outer.context, outer.mode);
		outer.rolling.server.setSetting(outer.mode, state.equals(
			outer.first) ? outer.second : outer.first);
	}

	public CameraToggleCallback(CameraToggleListener outer) {
		
		this.outer = outer;
	}

	@Override public final CameraThread.Query getQuery() {
		return null;
	}
}
