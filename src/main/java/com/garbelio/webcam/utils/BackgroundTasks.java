package com.garbelio.webcam.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks that run for as long as the server does; the service stops them all when it ends.
 */
public final class BackgroundTasks {
    static final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    private BackgroundTasks() {
    }

    /**
     * Both methods lock the class, so an add cannot interleave with stopAll.
     */
    public static synchronized void add(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public static synchronized void stopAll() {
        // cancel(true) also interrupts running tasks. The list is then emptied, so later adds
        // start a fresh set.
        for (AsyncTask<?, ?, ?> t : tasks) t.cancel(true);
        tasks.clear();
    }
}
