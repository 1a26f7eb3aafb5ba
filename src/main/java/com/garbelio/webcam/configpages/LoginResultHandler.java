/*
 * Handles the login result. Failure reopens the login dialog with a message chosen by the
 * service's status code; success starts device registration with the typed login and a
 * RosterResultHandler.
 */
package com.garbelio.webcam.configpages;

import com.garbelio.webcam.R;

public final class LoginResultHandler implements Runnable
{
	public final CloudStreamingConfiguration.LoginTask login;
	public final LoginClickListener loginClick;
	public LoginResultHandler(
		final LoginClickListener loginClick,
		final CloudStreamingConfiguration.LoginTask login)
	{
		this.loginClick = loginClick;
		this.login = login;
	}

	@Override
	public void run()
	{
		if(!login.loggedIn)
		{
			final LoginClickListener lcl = loginClick;
			final CloudStreamingConfiguration
				configuration = lcl.configuration;

			final CloudStreamingConfiguration.LoginForm f = new CloudStreamingConfiguration.LoginForm(false);
			f.email = lcl.edtLogin.getText().toString();
			f.password = lcl.edtPassword.getText().toString();

			String errMsg = null;

				// Status 10001 maps to the login-failed text and 10016 to the too-frequent text;
				// any other code shows the generic text with $ERROR replaced by the request's
				// error code.
				final int errCode = login.request.statusCode;
				if(errCode == 10001)
						errMsg = login.context.getString(R.string.cloud_login_failed);
				else if(errCode == 10016)
						errMsg = configuration.getString(R.string.cloud_login_too_frequent);
					else
						errMsg = configuration.getString(R.string.unknown_error).replace
							("$ERROR", login.request.errorCode);

			f.error = errMsg;
			configuration.showLoginDialog(f);

		}
		else
		{
			// Only the login is passed on; registration does not resend the password.
			final CloudStreamingConfiguration.RosterTask roster =
				loginClick.configuration.new RosterTask(
					loginClick.ctx, loginClick.edtLogin.getText().toString());
			roster.onFinish = new RosterResultHandler(this, roster);
			roster.execute(new String[0]);
		}
	}
}
