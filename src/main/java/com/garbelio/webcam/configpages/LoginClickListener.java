/*
 * Runs a login attempt from the dialog fields: validates them, then starts LoginTask with the
 * login and password and a LoginResultHandler for the result. It serves both the login button and
 * the step after a successful sign-up.
 */
package com.garbelio.webcam.configpages;

import android.content.Context;
import android.widget.EditText;

public final class LoginClickListener implements Runnable
{
    public final CloudStreamingConfiguration.LoginForm f;
    public final EditText edtLogin;
    public final EditText edtPassword;
    public final Context ctx;

	public final CloudStreamingConfiguration configuration;
	public LoginClickListener(
		final CloudStreamingConfiguration configuration,
		final CloudStreamingConfiguration.LoginForm f,
		final EditText edtLogin,
		final EditText edtPassword,
		final Context ctx
	)
	{
		this.configuration = configuration;
		this.f = f;
		this.edtLogin = edtLogin;
		this.edtPassword = edtPassword;
		this.ctx = ctx;
	}

	@Override
	public void run()
	{
		final CloudStreamingConfiguration parent = this.configuration;

		final CloudStreamingConfiguration.LoginForm f = this.f;

		boolean valid = parent.validateCredentials(f.createMode,
			edtLogin.getText().toString(),
			edtPassword.getText().toString());

		// Validation failure already reopened the dialog, so nothing else is done.
		if(!valid) return;

		final CloudStreamingConfiguration.LoginTask t = parent.new LoginTask(ctx);
		t.onFinish = new LoginResultHandler(this, t);
		// The array order, login then password, is what LoginTask reads by index.
		t.execute(new String[]{ edtLogin.getText().toString(), edtPassword.getText().toString() });
	}
}
