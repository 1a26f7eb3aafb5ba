/*
 * Handles the sign-up button: validates the typed credentials and, if they pass, starts the
 * account-creation task with a result handler. Failing validation already reopened the dialog with
 * an error, so the method simply returns.
 */
package com.garbelio.webcam.configpages;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public final class CreateAccountClickListener implements DialogInterface.OnClickListener
{
	public final CloudStreamingConfiguration configuration;
	public final CloudStreamingConfiguration.LoginForm f;
	public final EditText edtLogin;
	public final EditText edtPassword;
	public final Context ctx;
	/**
	 * The action to run after a successful sign-up; showLoginDialog passes its LoginClickListener
	 * so the new account is logged in with the same fields.
	 */
	public final Runnable onSuccess;

	public CreateAccountClickListener(
		final CloudStreamingConfiguration configuration,
		final CloudStreamingConfiguration.LoginForm f,
		final EditText edtLogin,
		final EditText edtPassword,
		final Context ctx,
        final Runnable onSuccess
	)
	{
		this.configuration = configuration;
		this.f = f;
		this.edtLogin = edtLogin;
		this.edtPassword = edtPassword;
		this.ctx = ctx;
        this.onSuccess = onSuccess;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		final CloudStreamingConfiguration conf =
		configuration;
		
		final CloudStreamingConfiguration.LoginForm f = this.f;

		// The edit texts are read after the dialog closed; they keep their typed text, so the
		// values stay available.
		boolean valid = conf.validateCredentials(f.createMode,
			edtLogin.getText().toString(),
			edtPassword.getText().toString());

		if(!valid) return;
		
        final CloudStreamingConfiguration.CreateAccountTask t = 
			conf.new CreateAccountTask(ctx,
			edtLogin.getText().toString(),
			edtPassword.getText().toString());
			
		t.onFinish = new CreateAccountResultHandler(this, t);
		// An empty String[] is passed because the task takes its email and password from the
		// constructor.
		t.execute(new String[0]);
	}
}
