package com.garbelio.webcam.utils;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An open camera (Camera1Controller on android.hardware.Camera, Camera2Controller on camera2,
 * UsbCamera on a UVC device): preview surface, frame buffers and callback, photo, focus. The
 * preview (the CameraStateListener) is asked to restart after errors.
 */
public interface CameraController {
    void setPreviewDisplay(SurfaceHolder holder) throws IOException;

    /**
     * Camera errors are passed here.
     */
    void onFailure(Throwable exception);

    /**
     * Prepares the given number of frame buffers for width x height frames.
     */
    void setBufferCount(int width, int height, int buffers);

    void takePicture(PictureCallback callback);

    void startPreview(CameraStateListener previewHolder);

    void setFrameCallback(FrameCallback callback);

    void autoFocus(AutoFocusCallback callback);

    void stop();

    CameraSettings getParameters();

    void cancelAutoFocus();

    void release();

    interface CameraStateListener {
        void scheduleRestart();
    }

    /** Gets the JPEG of a photo (empty when none came). */
    interface PictureCallback {
        void onPicture(ByteBuffer jpeg);
    }

    /** Gets each preview frame while it is valid; the frame hands itself on with deliverFrame. */
    interface FrameCallback {
        void onFrame(FrameSink frame);
    }

    interface AutoFocusCallback {
        void onFocused();
    }

    interface FrameSink {
        void deliverFrame(int width, int height);
    }
}
