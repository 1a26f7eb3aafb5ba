/*
 * Records whether CameraSettings reports recording as active and reports a change only for a null
 * or VideoRecording mode; apply() then pushes the stored flag to the button.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraSettings;

import controls.ControlButton;

public final class RecordButtonBinding implements ModeChangeListener {
	public final ControlButton button;
	public boolean recording;
	
	public RecordButtonBinding(ControlButton button) {
		this.button = button;
	}

	@Override
	public final boolean onModeChanged(Object value, CameraControl.Mode mode) {
		recording = ((CameraSettings) value).recordState.active;
		return mode == null || mode == CameraControl.Mode.VideoRecording;
	}

	@Override
	public final void apply() {
		button.setVideoRecording(recording);
	}

}
