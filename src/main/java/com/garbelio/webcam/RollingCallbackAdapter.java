package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraSettings;

/**
 * Passes camera thread state on to Rolling's notifyVideo with a null mode, and gives no
 * options.
 */
public final class RollingCallbackAdapter implements CameraThread.StateCallback {
	public final Rolling rolling;
	
	public RollingCallbackAdapter(Rolling rolling) {
		this.rolling = rolling;
	}

	@Override
	public final CameraThread.Options getOptions() {
		return null;
	}

	@Override
	public final void onState(CameraSettings reply) {
		rolling.notifyVideo.onSettingsChanged(reply, null);
	}
}
