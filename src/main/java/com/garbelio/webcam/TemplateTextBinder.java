package com.garbelio.webcam;

import android.content.Context;
import android.widget.TextView;

import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.webcam.CameraParameterKey.Mode;
import com.garbelio.webcam.utils.WebcamState;

import layouts.Centerable;
import tables.TemplateEngine;
import tables.Token;
import widgets.FocusingTextView;

/**
 * Renders the key as a template against the latest WebcamState; rendering happens in update and
 * the view is only written in onReset.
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
	public boolean update(Object value, Mode mode) {
		WebcamState state = (WebcamState) value;
		// A null state leaves the previous text and returns false, so nothing is reported as
		// changed.
		if (state != null) {
			Token table = state.root(context);
			StringBuilder sb = TemplateEngine.render(key, 
					new PlaceholderResolver(this, table, state));
			text = sb.toString();
			return true;
		}
		return false;
	}

	@Override
	public void onReset() {
		view.setText(text);
		// Only FocusingTextView is a Centerable, so only it is re-centered after its text changes.
		if (view instanceof FocusingTextView) {
			CenteredAbsoluteLayout.center((Centerable) view);
		}
	}
}
