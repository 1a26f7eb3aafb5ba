/*
 * Finishes device registration. Failure reopens the login dialog with the registration error code;
 * success stores the device id, service password and email, refreshes the screen and runs the
 * resolution check, which ends with the ready dialog.
 */
package com.garbelio.webcam.configpages;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;

public final class RosterResultHandler implements Runnable
{
	public final LoginResultHandler loginResult;
	public final CloudStreamingConfiguration.RosterTask roster;
	public RosterResultHandler(final LoginResultHandler loginResult,
		final CloudStreamingConfiguration.RosterTask roster)
	{
		this.loginResult = loginResult;
		this.roster = roster;
	}

	@Override
	public void run()
	{
		CloudStreamingConfiguration.RosterTask rt =
		roster;
		if(rt.status != CloudStreamingConfiguration.STATUS_OK)
			{
				final LoginClickListener lcl = loginResult.loginClick;
				final CloudStreamingConfiguration
					configuration = lcl.configuration;

				final CloudStreamingConfiguration.LoginForm f = new CloudStreamingConfiguration.LoginForm(false);
				f.email = lcl.edtLogin.getText().toString();
				f.password = lcl.edtPassword.getText().toString();

				final CloudStreamingConfiguration.RosterTask t =
						rt;
				
				String errMsg = null;
				// The condition always holds in this branch, so the message always carries the
				// request's error code.
				errMsg = (t.status != CloudStreamingConfiguration.STATUS_OK) ?
				t.ctx.getString(R.string.cloud_roster_failed).replace
					("$ERROR", t.request.errorCode) : null;

				f.error = errMsg;
				configuration.showLoginDialog(f);

			}
			else
			{
				// Persisted only after the task reported OK, when uin and password were both read
				// from the response.
				PrefStore.setString(PrefStore.StringKey.ZentarixUid, rt.uin);
				PrefStore.setString(PrefStore.StringKey.ZentarixPass,
					rt.zentarixPassword);
				PrefStore.setString(PrefStore.StringKey.ZentarixEmail,
					loginResult.loginClick.edtLogin.getText().toString());

				loginResult.loginClick.configuration.
					refreshToggles();

				// The ready dialog runs as checkResolution's onReady, so it appears after any
				// resolution prompt is answered.
				loginResult.loginClick.configuration.
					checkResolution(new ReadyToStreamRunnable(this));
			}
	}
}
