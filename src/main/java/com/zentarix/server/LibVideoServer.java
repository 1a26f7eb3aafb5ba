/*
 * Loads the videoserverjni native library when the class is first initialized and keeps one
 * instance in a static field, through which the two native methods are called. A load failure is
 * logged and rethrown, so class initialization fails and instance stays null.
 */
package com.zentarix.server;

import android.util.Log;

/** Used to control libvideoserver instance */
public class LibVideoServer {

	public static LibVideoServer instance = null;
	public Object lock = new Object();

	public native boolean startWithConfigFile(String jsonSettingsFileName);

	public native void stop();

	public static final String TAG = "libVideoServerJni";

	static {
		try {
			Log.i(TAG, "try load library");
			System.loadLibrary("videoserverjni");
			// в этом месте библиотека подгрузилась
			instance = new LibVideoServer();
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Can't load videoserverjni library: " + e);
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG,
					"Encountered a security issue when loading videoserverjni library: "
							+ e);
			throw e;
		}
	}

}
