/*
 * Click listener that asks the server for the current camera settings. When they arrive,
 * CameraIncrementCallback steps the chosen mode through values by increment.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.view.View;

import options.OptionTable;

public final class CameraIncrementListener implements View.OnClickListener {
	public final Rolling rolling;
	
	public final Context context;
	public final CameraControl.Mode mode;
	public final OptionTable values;
	/**
	 * Signed step; a negative value moves toward row 0, and the callback clamps the result to the
	 * table.
	 */
	public final int increment;

	public CameraIncrementListener(Rolling rolling, Context context, CameraControl.Mode mode, OptionTable values, int increment) {
		this.rolling = rolling;
		this.context = context; this.mode = mode;
		this.values = values; this.increment = increment;
	}

	@Override public final void onClick(View v) {
		rolling.server.requestSettings
			(new CameraIncrementCallback(this));
	}
}
