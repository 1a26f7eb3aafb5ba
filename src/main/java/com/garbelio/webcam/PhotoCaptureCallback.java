/*
 * Handles a finished photo: pauses motion detection, restores the video frame callback, restarts a
 * non-USB camera when RestartCamAfterPhoto is set, restarts the preview and passes the picture
 * bytes to native code flagged 1 for a high-res request and 0 otherwise. It then clears the
 * focused flag for the next shot.
 */
package com.garbelio.webcam;

import android.util.Log;

import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.UsbCamera;
import com.garbelio.webcam.utils.PrefStore;

import java.nio.ByteBuffer;

public final class PhotoCaptureCallback implements CameraController.PictureCallback {
    public final CameraThread.PhotoTask task;

    @Override
    public final void onPicture(ByteBuffer byteBuffer) {
        Interop.inhibitMotionDetection();
        Log.v("CameraThread", "Set video callback");
        CameraThread cameraThread = task.thread;
        cameraThread.camera.setFrameCallback(cameraThread.frameCallback);
        if (!(task.thread.camera instanceof UsbCamera)
                && PrefStore.getBool(PrefStore.BoolKey.RestartCamAfterPhoto)) {
            task.thread.restartCamera(null, null);
        }
        task.thread.startPreview(null, null, null);
        Interop.photoData(task.request.highRes ? 1 : 0, byteBuffer);
        task.focused = false;
        String flashMode = task.request.savedFlashMode;
        // Only a non-null saved flash mode is written back to the settings and applied to the
        // camera; otherwise flash is left as the shot set it.
        if (flashMode != null) {
            task.thread.parameters.set(CameraControl.Mode.FlashMode, flashMode);
            CameraThread thread = task.thread;
            thread.parameters.apply(thread.camera);
        }
    }

    public PhotoCaptureCallback(CameraThread.PhotoTask task) {
        this.task = task;
    }
}
