/*
 * Click listener that fetches the current camera settings and lets CameraToggleCallback switch the
 * given mode between first and second. The callback reads every field back through its outer
 * reference.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.view.View;

public final class CameraToggleListener implements View.OnClickListener {
	public final Rolling rolling;
	
	public final Context context;
	public final CameraControl.Mode mode;
	public final String first, second;

	public CameraToggleListener(Rolling rolling, Context context, CameraControl.Mode mode,
			String first, String second) {
		this.rolling = rolling;
		this.context = context;
		this.mode = mode;
		this.first = first;
		this.second = second;
		
	}

	@Override public final void onClick(View v) {
		rolling.server.requestSettings(new CameraToggleCallback(this));
	}
}
