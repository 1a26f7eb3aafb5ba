/*
 * Wraps a click listener as a Runnable for posting, calling it with a null view.
 */
package com.garbelio.webcam;

import android.view.View;

public final 
class ClickRunnable implements Runnable {
	
	public final View.OnClickListener listener;
	
	public ClickRunnable(View.OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.onClick(null);
	}
}
