package com.garbelio.webcam;

import com.garbelio.webcam.CameraParameterKey.Mode;
import com.garbelio.webcam.utils.WebcamState;

import widgets.FocusableView;

public final class FocusingBinder implements ModeChangeListener {
	public final FocusableView focusView;
	public boolean focusing;
	
	public FocusingBinder(FocusableView focusView) {
		this.focusView = focusView;
	}
	
	@Override
	public boolean update(Object value, Mode mode) {
		WebcamState state = (WebcamState) value;
		focusing = state.homing.focusing;
		// The focusing flag is always copied, but a change is only reported for a full refresh or
		// the FocusHoming mode.
		return (mode == null || mode == Mode.FocusHoming);
	}

	@Override
	public void onReset() {
		focusView.setFocusing(focusing);
	}
}
