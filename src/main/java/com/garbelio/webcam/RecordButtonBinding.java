package com.garbelio.webcam;

import controls.ControlButton;

/**
 * Stores the server's recording flag on each change and applies it to the button; only a full
 * refresh (null mode) reports it.
 */
public final class RecordButtonBinding implements ModeChangeListener {
	public final ControlButton button;
	public boolean recording;
	
	public RecordButtonBinding(ControlButton button) {
		this.button = button;
	}

	@Override
	public final boolean onModeChanged(Object value, CameraControl.Mode mode) {
		recording = Interop.recorder != null;
		return mode == null;
	}

	@Override
	public final void apply() {
		button.setVideoRecording(recording);
	}

}
