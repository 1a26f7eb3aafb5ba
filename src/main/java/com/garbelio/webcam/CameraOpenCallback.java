package com.garbelio.webcam;

import android.content.Context;
import android.util.Log;

import com.garbelio.webcam.utils.CamPreview;
import com.garbelio.webcam.utils.CameraHandle;
import com.garbelio.webcam.utils.CameraLog;
import com.garbelio.webcam.utils.CameraOpener;
import com.garbelio.webcam.utils.CameraParameters;
import com.garbelio.webcam.utils.DebugLog;
import com.garbelio.webcam.utils.PreviewSize;
import com.garbelio.webcam.utils.Toasts;
import com.garbelio.webcam.utils.UsbSupport;

import java.io.IOException;

/**
 * Open callback for a CameraThread.OpenTask; mode 8 means start the preview as soon as the camera
 * is open.
 */
public final class CameraOpenCallback implements CameraOpener.OpenCallback {
    public final CameraThread.OpenTask task;
    public final CameraOverrides overrides;
    public final int mode;

    @Override
    public final void onError(Exception e1) {
        DebugLog.log("Camera fail ", e1);
        Log.e("IPWebcam", "Camera fail ", e1);
        androidx.navigation.s_2.H(e1);
        task.this$0.onCameraError();
        Context context = AppContextHolder.context;
        if (context != null) {
            Toasts.show(context.getString(R.string.cannot_open_camera));
        } else {
            Toasts.show("IP Webcam: Cannot open camera");
        }
        // Camera state is torn down under the task lock so no other task sees a half-released
        // camera.
        CameraThread thread;
        synchronized (task.lock) {
            String name = task.this$0.cameraName;
            String selectedId = CameraOpener.selectedId;
            // A null camera name counts as not USB; only "usb|" names stop the preview target
            // before release.
            if (name == null ? false : name.startsWith("usb|")) {
                CameraOpener.PreviewTarget target = task.previewTarget;
                if (target != null) {
                    new UsbSupport.Handle();
                    CameraHandle camera = task.this$0.camera;
                    ((CamPreview) target).stopPreview();
                }
            }
            // Release may throw on a camera that is already gone; the field is cleared again after
            // the try so it ends null either way.
            try {
                task.this$0.camera.release();
                task.this$0.camera = null;
            } catch (Exception e3) {
                // the camera may already be gone; release failures are ignored
            }
            thread = task.this$0;
            thread.camera = null;
        }
        // Cleared outside the lock; failed marks this open attempt as finished without a camera.
        thread.opening = false;
        thread.failed = true;
    }

    @Override
    public final void onOpened(CameraHandle camera) {
        // The camera, its parameters and buffers are set up under the task lock so readers never
        // see a camera without parameters.
        synchronized (task.lock) {
            androidx.navigation.s_2.G("CameraThread", "Created camera");
            task.this$0.camera = camera;
            CameraParameters parameters = camera.getParameters();
            task.this$0.parameters = parameters;
            // The parameters are fetched a second time and the overrides go only on that copy,
            // which is what gets applied and reported.
            CameraParameters parameters1 = camera.getParameters();
            CameraOverrides overrides1 = overrides;
            if (overrides1 != null) {
                parameters1.overrides = overrides1;
            }
            task.applyParameters();
            CameraThread.ParametersListener listener = task.this$0.listener;
            if (listener != null) {
                listener.onParametersChanged(parameters1, null);
            }
            CameraThread.frameFormat = parameters1.getFrameFormat();
            // Frame counting restarts from 0 for each newly opened camera.
            CameraThread.frameIndex = 0;
            PreviewSize size = parameters1.getPreviewSize();
            task.this$0.previewSize = size;
            DebugLog.log("Managed Allocation");
            androidx.navigation.s_2.G("CameraThread", "Allocating buffers");
            // Two preview buffers sized to the preview; at 640x480 both hold that frame size.
            camera.allocateBuffers(size.width, size.height, 2);
            CameraParameters.setPreviewCallback(camera, task.this$0.frameCallback);
            DebugLog.log("set Callback");
            CameraLog.markPreview();
            // A failed preview target is only logged; the open still counts as a success.
            try {
                camera.setPreviewTarget(task.surface);
            } catch (IOException e1) {
                DebugLog.log("Failed to set preview");
            }
        }
        // Wakes every thread waiting on openLock for this open to finish; this happens after the
        // task lock is released.
        Object openLock = CameraThread.openLock;
        synchronized (openLock) {
            openLock.notifyAll();
        }
        CameraThread thread = task.this$0;
        thread.opening = false;
        // State 23 is reported only after opening is cleared.
        thread.notifyState(23, null);
        if (mode == 8) {
            CameraThread.OpenTask task1 = task;
            task1.this$0.startPreview(task1.surface, null, task1.previewTarget);
        }
    }

    public CameraOpenCallback(CameraThread.OpenTask task, CameraOverrides overrides, int i1) {
        this.task = task;
        this.overrides = overrides;
        mode = i1;
    }
}
