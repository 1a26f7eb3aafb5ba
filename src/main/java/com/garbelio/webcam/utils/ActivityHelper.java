package com.garbelio.webcam.utils;

import android.app.Activity;
import android.widget.Toast;

import androidx.navigation.s_2;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;

/**
 * Small helpers shared by the screens: titles, short messages, log lines and hex digits.
 */
public final class ActivityHelper {
    /** Lowercase, as HTTP Digest answers need. */
    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

    private ActivityHelper() {
    }

    /** Shows "<app name>: <page title>" as the activity's title. */
    public static void applyTitle(Activity activity, int title) {
        activity.setTitle(activity.getString(R.string.app_name) + ": " + activity.getString(title));
    }

    public static void showMessage(String message) {
        Toast.makeText(AppContextHolder.context, message, Toast.LENGTH_LONG).show();
    }

    public static void log(String... parts) {
        s_2.F(parts);
    }
}
