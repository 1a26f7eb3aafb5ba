package com.garbelio.webcam;

import android.content.Context;
import android.os.Build;

/**
 * Static holder for the app context; it is null until setContext is called.
 */
public final class AppContextHolder {
    public static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * True on API 22 and later.
     */
    public static boolean isLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * An instance method that still sets the static context shared by all users.
     */
    public final void setContext(Context context) {
        AppContextHolder.context = context;
    }

    /** Whether the screen is wide enough (320 dp) for the server screen's self-ad frame. */
    public static boolean isFrameEnabled() {
        return context != null && context.getResources().getConfiguration().screenWidthDp >= 320;
    }
}
