package com.garbelio.webcam.utils;

import android.os.SystemClock;

/**
 * Tells whether the camera has been idle: no activity (refresh) for longer than the
 * InactivityTimeout setting (seconds), while the InactivityDisableCamera setting is on.
 */
public final class InactivityMonitor {
    /**
     * Set when the class loads, so a monitor never started counts from then.
     */
    static volatile long lastActivity = SystemClock.elapsedRealtime();
    static volatile long extraMs;

    private InactivityMonitor() {
    }

    /** Starts counting now; extraMs is added to the timeout of this run. */
    public static void start(int extraMs) {
        InactivityMonitor.extraMs = extraMs;
        refresh();
    }

    public static void refresh() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public static boolean isInactive() {
        if (!PrefStore.getBool(PrefStore.BoolKey.InactivityDisableCamera)) return false;
        // With a 60 s timeout and extraMs 5000, this gives 65000 ms. The long factor keeps the
        // multiplication from overflowing int.
        long timeout = PrefStore.getInt(PrefStore.IntKey.InactivityTimeout) * 1000L + extraMs;
        // elapsedRealtime keeps running through deep sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - lastActivity > timeout;
    }
}
