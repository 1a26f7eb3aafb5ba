/*
 * Shows the final dialog saying streaming is ready, naming the logged-in account; it reaches
 * context, screen and email back through the roster and login handlers.
 */
package com.garbelio.webcam.configpages;

import android.app.AlertDialog;

import com.garbelio.webcam.R;

public final class ReadyToStreamRunnable implements Runnable
{
	public final RosterResultHandler rosterResult;

	public ReadyToStreamRunnable(final RosterResultHandler rosterResult)
	{
		this.rosterResult = rosterResult;
	}

	@Override
	public void run()
	{
		new AlertDialog.Builder(rosterResult.loginResult.loginClick.ctx)
			.setTitle(R.string.zentarix_ready_to_stream)
			.setMessage(rosterResult.loginResult.loginClick.configuration.getString(R.string.zentarix_logged_in).replace
			(
					"$ACCOUNT",
					rosterResult.loginResult.loginClick.edtLogin.getText().toString()
			))
			.setPositiveButton(R.string.ok, new app.settings.listeners.DismissDialogListener())
			.show();
	}
}
