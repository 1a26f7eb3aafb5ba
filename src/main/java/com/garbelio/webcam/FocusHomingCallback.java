/*
 * When autofocus finishes for an open task, clears the focus-in-progress flag on the thread's
 * current settings and, if a mode listener is set, reports the change as FocusHoming. Settings are
 * read at callback time, not at construction.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraSettings;

public final class FocusHomingCallback implements CameraController.AutoFocusCallback {
    public final CameraThread.OpenTask task;

    @Override
    public final void onFocused() {
        CameraThread thread = task.thread;
        CameraSettings parameters = thread.parameters;
        parameters.focus.inProgress = false;
        CameraThread.ModeListener listener = thread.listener;
        if (listener != null) {
            listener.onSettingsChanged(parameters, CameraControl.Mode.FocusHoming);
        }
    }

    public FocusHomingCallback(CameraThread.OpenTask task) {
        this.task = task;
    }
}
