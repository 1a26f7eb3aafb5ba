package com.garbelio.webcam.utils;

import android.provider.Settings;

import com.garbelio.webcam.AppContextHolder;

/**
 * The system screen brightness while the server runs: set(0) lowers it to the minimum when the
 * InactivityDisableScreen setting asks for it (and the app may write system settings), set(1)
 * puts back what it was.
 */
public final class ScreenBrightness {
    /**
     * A value of -1 means nothing is saved, so set(1) then leaves brightness as it is.
     */
    static int saved = -1;

    private ScreenBrightness() {
    }

    public static synchronized void set(int mode) {
        android.content.Context c = AppContextHolder.context;
        if (c == null || !Settings.System.canWrite(c)) return;
        if (mode == 0 && PrefStore.getBool(PrefStore.BoolKey.InactivityDisableScreen)) {
            // The current brightness is saved before lowering. If the system has no value, it
            // reads -1 and is never restored.
            saved = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        } else if (mode == 1 && saved >= 0) {
            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, saved);
            saved = -1;
        }
    }
}
