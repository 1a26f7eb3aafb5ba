/*
 * Keeps the application context in a public static field, which is set once when the process
 * creates this Application.
 */
package com.garbelio.ipwebcamftp;

import android.app.Application;
import android.content.Context;

public class App extends Application {
public static Context context;

    @Override
    public final void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
