package com.garbelio.webcam.utils;

import android.view.SurfaceHolder;

import com.garbelio.webcam.CameraThread;

/**
 * Opens the camera on a preview surface and reports its state to the listener; the preview (the
 * CameraStateListener) is asked to restart after errors.
 */
public interface CameraController {
    void openCamera(SurfaceHolder holder, CameraThread.StateCallback listener, CameraStateListener preview);

    interface CameraStateListener {
        void scheduleRestart();
    }
}
