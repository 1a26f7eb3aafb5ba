package com.garbelio.webcam;

import android.content.Context;
import android.widget.TextView;

import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.webcam.CameraControl.Mode;
import com.garbelio.webcam.utils.CameraSettings;

import layouts.Centerable;
import tables.TemplateEngine;
import options.OptionTable;
import widgets.TextWidget;

/**
 * Renders the key as a template against the latest CameraSettings; rendering happens in
 * onModeChanged and the view is only written in apply.
 */
public final class TemplateTextBinder implements ModeChangeListener {
	public final Rolling rolling;
	public final Context context;
	public final String key;
	public final TextView view;
	public String text;

	public TemplateTextBinder(Rolling rolling, Context context, String key, TextView tv) {
		this.rolling = rolling;
		this.context = context;
		this.key = key;
		this.view = tv;
		text = "";
	}

	@Override
	public boolean onModeChanged(Object value, Mode mode) {
		CameraSettings state = (CameraSettings) value;
		// A null state leaves the previous text and returns false, so nothing is reported as
		// changed.
		if (state != null) {
			OptionTable table = state.createSettingsActions(context);
			StringBuilder sb = TemplateEngine.render(key, 
					new PlaceholderResolver(this, table, state));
			text = sb.toString();
			return true;
		}
		return false;
	}

	@Override
	public void apply() {
		view.setText(text);
		// Only TextWidget is a Centerable, so only it is re-centered after its text changes.
		if (view instanceof TextWidget) {
			CenteredAbsoluteLayout.center((Centerable) view);
		}
	}
}
