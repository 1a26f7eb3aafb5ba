/*
 * Runnable that tells TaskerReceiver the app state has changed.
 */
package com.garbelio.webcam;

public final class TaskerRunnable implements Runnable {
    @Override
    public final void run() {
        TaskerReceiver.notifyStateChanged();
    }
}
