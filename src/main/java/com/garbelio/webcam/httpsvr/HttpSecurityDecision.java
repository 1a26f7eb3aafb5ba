package com.garbelio.webcam.httpsvr;

/**
 * Called once per request, after all headers are read and before the handler runs.
 */
public abstract class HttpSecurityDecision {
	
	/**
	 * Decides whether the request for the given path is allowed with the
	 * decoded Basic authorization credentials (null if none were sent).
	 */
	public abstract boolean decide(String path, String password);
}
