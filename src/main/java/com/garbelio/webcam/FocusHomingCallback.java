package com.garbelio.webcam;

import com.garbelio.webcam.utils.CameraHandle;
import com.garbelio.webcam.utils.CameraParameters;

/**
 * Focus callback that clears the in-progress focus flag and tells the listener that focus homing
 * ended.
 */
public final class FocusHomingCallback implements CameraHandle.FocusCallback {
    public final CameraThread.OpenTask task;

    @Override
    public final void onFocused() {
        CameraThread thread = task.this$0;
        CameraParameters parameters = thread.parameters;
        // The flag is cleared before the listener runs, so the listener sees focus as done.
        parameters.focus.inProgress = false;
        CameraThread.ParametersListener listener = thread.listener;
        if (listener != null) {
            listener.onParametersChanged(parameters, CameraOptions.Mode.FocusHoming);
        }
    }

    public FocusHomingCallback(CameraThread.OpenTask task) {
        this.task = task;
    }
}
