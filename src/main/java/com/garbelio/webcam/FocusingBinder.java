/*
 * Mirrors the camera's focus-in-progress flag onto a focusable view in two steps: onModeChanged
 * copies the flag from the CameraSettings it is handed, and apply later writes the stored flag to
 * the view.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.CameraControl.Mode;
import com.garbelio.webcam.utils.CameraSettings;

import widgets.FocusableView;

public final class FocusingBinder implements ModeChangeListener {
	public final FocusableView focusView;
	public boolean focusing;
	
	public FocusingBinder(FocusableView focusView) {
		this.focusView = focusView;
	}
	
	@Override
	public boolean onModeChanged(Object value, Mode mode) {
		CameraSettings state = (CameraSettings) value;
		focusing = state.focus.inProgress;
		return (mode == null || mode == Mode.FocusHoming);
	}

	@Override
	public void apply() {
		focusView.setFocusing(focusing);
	}
}
