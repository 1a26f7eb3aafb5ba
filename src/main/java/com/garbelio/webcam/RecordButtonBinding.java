package com.garbelio.webcam;

import com.garbelio.webcam.utils.WebcamState;

import controls.ControlButton;

/**
 * Stores the recording flag on each change and applies it to the button on reset; only
 * VideoRecording or a null mode is accepted.
 */
public final class RecordButtonBinding implements ModeChangeListener {
	public final ControlButton button;
	public boolean recording;
	
	public RecordButtonBinding(ControlButton button) {
		this.button = button;
	}

	@Override
	public final boolean onChange(Object value, CameraSettings.Mode mode) {
		recording = ((WebcamState) value).recordState.active;
		return mode == null || mode == CameraSettings.Mode.VideoRecording;
	}

	@Override
	public final void onReset() {
		button.setVideoRecording(recording);
	}

}
