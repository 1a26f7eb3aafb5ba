package com.garbelio.webcam;

import com.garbelio.webcam.utils.WebcamState;

/**
 * Passes camera thread state on to Rolling's cameraCallback with a null mode, and gives no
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
	public final void onState(WebcamState reply) {
		rolling.cameraCallback.dispatch(reply, null);
	}
}
