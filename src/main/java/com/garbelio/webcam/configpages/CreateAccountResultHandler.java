/*
 * Reacts to the account-creation result: on success it runs the sign-up listener's follow-up
 * action, on failure it reopens the sign-up dialog with the typed values and an error.
 */
package com.garbelio.webcam.configpages;

import com.garbelio.webcam.R;

public final class CreateAccountResultHandler implements Runnable
{
	public final CloudStreamingConfiguration.CreateAccountTask task;
	public final CreateAccountClickListener createClick;
	public CreateAccountResultHandler(
		final CreateAccountClickListener createClick,
		final CloudStreamingConfiguration.CreateAccountTask task)
	{
		this.createClick = createClick;
		this.task = task;
	}

	@Override
	public void run()
	{
		if(!task.created)
		{
			final CloudStreamingConfiguration conf =
				createClick.configuration;

			final CloudStreamingConfiguration.LoginForm f = new CloudStreamingConfiguration.LoginForm(true);
			f.email = createClick.edtLogin.getText().toString();
			f.password = createClick.edtPassword.getText().toString();

			final CloudStreamingConfiguration.CreateAccountTask t =
				task;

			String errMsg = null;

			// result is STATUS_OK exactly when created is true, so here the message comes from the
			// request status: 10005 gives the already-exists text, other codes give the failure
			// text with $ERROR replaced by the error code.
			errMsg = t.result != CloudStreamingConfiguration.STATUS_OK ?
				(t.result != CloudStreamingConfiguration.STATUS_CONNECTION_ERROR ?
				(task.request.statusCode == 10005 ?
					t.context.getString(R.string.cloud_account_already_exists) : 
					t.context.getString(R.string.cloud_new_user_failed).replace
					("$ERROR", t.request.errorCode)
				) : t.context.getString(R.string.connection_error)) : null;

			f.error = errMsg;
			// Only the already-exists case offers the switch to the login form.
			f.allowLogIn = task.request.statusCode == 10005;
			conf.showLoginDialog(f);

		}
		else createClick.onSuccess.run();
	}
}
