package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraHandle;
import com.garbelio.webcam.utils.CameraParameters;

/**
 * Photo focus callback: it marks the task as focused and also clears the focus progress flag.
 */
public final class FocusHomingEnabledCallback implements CameraHandle.FocusCallback {
    public final CameraThread.PhotoTask task;

    @Override
    public final void onFocused() {
        CameraThread.PhotoTask task1 = task;
        // Set before the listener is notified; PhotoCaptureCallback resets it to false after each
        // photo.
        task1.focused = true;
        CameraThread thread = task1.this$0;
        CameraParameters parameters = thread.parameters;
        parameters.focus.inProgress = false;
        CameraThread.ParametersListener listener = thread.listener;
        if (listener != null) {
            listener.onParametersChanged(parameters, CameraOptions.Mode.FocusHoming);
        }
    }

    public FocusHomingEnabledCallback(CameraThread.PhotoTask task) {
        this.task = task;
    }
}
