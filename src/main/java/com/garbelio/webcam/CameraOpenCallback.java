/*
 * Finishes an asynchronous camera open for a CameraThread.OpenTask. On success it stores the
 * camera and its settings on the thread under the task lock, applies parameters and any overrides,
 * records the frame format and video size, allocates frame buffers and wires the frame callback
 * and preview surface. It then wakes threads waiting on CameraThread.openLock and reports state
 * 23. On failure it logs, shows a message, stops a USB preview, drops the camera and marks the
 * thread failed instead of opening.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.util.Log;

import androidx.navigation.AppLog;

import com.garbelio.webcam.utils.ActivityHelper;
import com.garbelio.webcam.utils.CamPreview;
import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.CameraSettings;
import com.garbelio.webcam.utils.Dimensions;

import java.io.IOException;

public final class CameraOpenCallback implements CameraFactory.CameraCallback {
    public final CameraThread.OpenTask task;
    public final CameraThread.Options overrides;
    /**
     * Only 8 changes behaviour: the preview is started straight after a successful open.
     */
    public final int mode;

    @Override
    public final void onError(Exception e1) {
        AppLog.debug("Camera fail ", String.valueOf(e1));
        Log.e("IPWebcam", "Camera fail ", e1);
        androidx.navigation.AppLog.error(e1);
        task.thread.onCameraError();
        Context context = AppContextHolder.context;
        if (context != null) {
            ActivityHelper.showMessage(context.getString(R.string.cannot_open_camera));
        } else {
            ActivityHelper.showMessage("IP Webcam: Cannot open camera");
        }
        CameraThread thread;
        synchronized (task.lock) {
            String name = task.thread.cameraName;
            // Only camera names beginning with "usb|" stop the preview target here; a null name
            // skips the check.
            if (name == null ? false : name.startsWith("usb|")) {
                CameraController.CameraStateListener target = task.previewTarget;
                if (target != null) {
                    ((CamPreview) target).stopPreview();
                }
            }
            // With a null camera the release call throws NullPointerException, which the catch
            // swallows; camera is set to null again below, so the field is cleared either way.
            try {
                task.thread.camera.release();
                task.thread.camera = null;
            } catch (Exception e3) {
                // the camera may already be gone; release failures are ignored
            }
            thread = task.thread;
            thread.camera = null;
        }
        // These flags change after the lock is released, so code holding task.lock can briefly see
        // camera null while opening is still true.
        thread.opening = false;
        thread.failed = true;
    }

    @Override
    public final void onCameraOpened(CameraController camera) {
        synchronized (task.lock) {
            androidx.navigation.AppLog.info("CameraThread", "Created camera");
            task.thread.camera = camera;
            CameraSettings parameters = camera.getParameters();
            task.thread.parameters = parameters;
            CameraSettings parameters1 = camera.getParameters();
            // A null overrides leaves the overrides already on the settings untouched.
            if (overrides != null) {
                parameters1.overrides = overrides;
            }
            task.applyParameters();
            CameraThread.ModeListener listener = task.thread.listener;
            if (listener != null) {
                listener.onSettingsChanged(parameters1, null);
            }
            CameraThread.frameFormat = parameters1.getFrameFormat();
            CameraThread.frameIndex = 0;
            Dimensions size = parameters1.getVideoSize();
            task.thread.previewSize = size;
            AppLog.debug("Managed Allocation");
            androidx.navigation.AppLog.info("CameraThread", "Allocating buffers");
            // Two buffers are allocated at the video size, for example two 1280x720 buffers for a
            // 1280x720 video size.
            camera.setBufferCount(size.width, size.height, 2);
            camera.setFrameCallback(task.thread.frameCallback);
            AppLog.debug("set Callback");
            // A failed preview-display call is only logged; the open still completes and openLock
            // waiters are still woken.
            try {
                camera.setPreviewDisplay(task.surface);
            } catch (IOException e1) {
                AppLog.debug("Failed to set preview");
            }
        }
        Object openLock = CameraThread.openLock;
        synchronized (openLock) {
            openLock.notifyAll();
        }
        CameraThread thread = task.thread;
        thread.opening = false;
        thread.notifyState(23, null);
        if (mode == 8) {
            task.thread.startPreview(task.surface, null, task.previewTarget);
        }
    }

    public CameraOpenCallback(CameraThread.OpenTask task, CameraThread.Options overrides, int mode) {
        this.task = task;
        this.overrides = overrides;
        this.mode = mode;
    }
}
