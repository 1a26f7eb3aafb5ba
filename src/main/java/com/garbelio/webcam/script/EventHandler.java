/*
 * A single-method callback that takes one argument and returns an object.
 */
package com.garbelio.webcam.script;

public interface EventHandler {
	public Object run(Object arg);
}
