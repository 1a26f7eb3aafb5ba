package com.garbelio.webcam.utils;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

import androidx.navigation.AppLog;

/** Still captures of Camera2Controller: the JPEG arrives through the photo reader; failures are logged. */
public final class CaptureListener extends CameraCaptureSession.CaptureCallback {
    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Only the failure reason code is logged; the capture is not retried.
        AppLog.info("IPWC2", "Still capture failed: " + failure.getReason());
    }
}
