/*
 * FrameLayout whose one child, content, comes from SelfAdViewFactory.createView(activity, 0).
 */
package com.garbelio.webcam;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public final class PreviewFrame extends FrameLayout {
	public View content;
	
	public PreviewFrame(Activity activity) {
		super(activity);
		content = SelfAdViewFactory.createView(activity, 0);
		addView(content);
	}
	
}
