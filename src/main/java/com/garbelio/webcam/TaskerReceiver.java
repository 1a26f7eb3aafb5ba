package com.garbelio.webcam;

import android.content.Context;
import android.content.Intent;

/**
 * The program's Tasker/Locale event states (0 camera active, 2 motion, 4 sound) and the custom
 * events its buttons fire: each change asks Tasker to query the event condition again.
 */
public final class TaskerReceiver {
    /**
     * Indexed by event id, so an id must be 0 to 7.
     */
    public static final boolean[] states = new boolean[8];
    public static volatile String customEvent;

    private TaskerReceiver() {
    }

    public static void notifyState(int id, boolean active) {
        // The check and the set share one lock, so two threads setting the same state send only
        // one query.
        synchronized (states) {
            // An unchanged state sends no query.
            if (states[id] == active) return;
            states[id] = active;
        }
        // The broadcast is sent outside the lock.
        requestQuery();
    }

    public static void performAction(String name) {
        // volatile, so the name set here is seen by the thread that answers Tasker's query.
        customEvent = name;
        requestQuery();
    }

    static void requestQuery() {
        Context c = AppContextHolder.context;
        // Before a context is known, states are still recorded but Tasker is not told.
        if (c == null) return;
        c.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", "com.garbelio.webcam.configpages.MotionEditTasker"));
    }
}
