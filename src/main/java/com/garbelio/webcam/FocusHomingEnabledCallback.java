/*
 * Autofocus completion for a photo task: marks the task focused, clears the in-progress focus flag
 * on the thread's settings and reports FocusHoming to any mode listener. PhotoCaptureCallback sets
 * focused back to false after the picture is taken.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraSettings;

public final class FocusHomingEnabledCallback implements CameraController.AutoFocusCallback {
    public final CameraThread.PhotoTask task;

    @Override
    public final void onFocused() {
        task.focused = true;
        CameraThread thread = task.thread;
        CameraSettings parameters = thread.parameters;
        parameters.focus.inProgress = false;
        CameraThread.ModeListener listener = thread.listener;
        if (listener != null) {
            listener.onSettingsChanged(parameters, CameraControl.Mode.FocusHoming);
        }
    }

    public FocusHomingEnabledCallback(CameraThread.PhotoTask task) {
        this.task = task;
    }
}
