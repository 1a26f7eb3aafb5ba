package com.garbelio.webcam.httpsvr;

import java.io.BufferedReader;
import java.io.DataOutputStream;

/**
 * Base for request handlers; one instance is shared by every request thread, and each thread
 * checks it before doing work.
 */
public abstract class HttpRequestHandler {

	/**
	 * @param rt the requesting thread.
	 */
	public abstract void handle(String url, HttpServer.RequestThread rt, BufferedReader input, DataOutputStream output);
	
	/**
	 * is the server stopping? keep an eye on this.
	 */
	public abstract boolean isInterrupted();
}
