/*
 * An event handler that adds one user, password and realm to the native web server each time it
 * runs.
 */
package com.garbelio.webcam.script;

import com.garbelio.webcam.Interop;

public final class WebAddUserPasswordHandler implements EventHandler {
	public final String user, md5pwd, realm;

	/**
	 * webSecurityAdd passes user, password, realm in that order.
	 */
	public WebAddUserPasswordHandler(String user_, String md5pwd_, String realm_) {
		user = user_;
		md5pwd = md5pwd_;
		realm = realm_;
	}
	
	@Override final public Object run(Object arg) {
		// The strings go across as default-charset bytes with explicit lengths; the event argument
		// is ignored.
		byte[] user = this.user.getBytes();
		byte[] pwd = this.md5pwd.getBytes();
		byte[] realm = this.realm.getBytes();
		Interop.webAddUserPassword(user, user.length, pwd, pwd.length,
				realm, realm.length);
		return null;
	}
}
