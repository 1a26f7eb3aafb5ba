package com.garbelio.webcam;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.CameraSettings;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PreviewParent;

import java.io.IOException;

/**
 * Single camera owner: commands arrive as Messages on the handler Rolling gives it (send). The
 * camera is opened by id (CameraFactory.defaultCameraId: an attached USB camera, else the
 * PrimaryCamera setting) through an OpenTask, whose CameraOpenCallback sets up buffers, frame
 * callback and preview; each frame goes to the server (FrameSink.deliverFrame).
 *
 * Codes: 2 set preview surface, 3 focus, 4 stop, 5/6 torch on/off, 7 open and start on a surface,
 * 9/10 photo (10 focuses first), 12 start preview, 13 new run (clears the stop), 16 attach the
 * server screen, 17 detach it and release the camera, 21 network changed.
 */
public class CameraThread implements Handler.Callback {
    /** Told of a changed camera setting (FocusHoming when a focus run ended). */
    public interface ModeListener {
        void onSettingsChanged(CameraSettings settings, CameraControl.Mode mode);
    }

    /** Options a state listener asks for when the camera opens (none are defined yet). */
    public interface Options {
    }

    /** Told of the camera's settings each time it has opened. */
    public interface StateCallback {
        Options getOptions();

        void onState(CameraSettings state);
    }

    /** What a settings request asks for; null asks for everything. */
    public interface Query {
    }

    public interface SettingsCallback {
        void onSettings(CameraSettings settings);

        Query getQuery();
    }

    /** One open of the camera on a surface; its lock guards the camera while it is set up. */
    public static final class OpenTask {
        public final CameraThread thread;
        public final Object lock = new Object();
        public final CameraController.CameraStateListener previewTarget;
        public final SurfaceHolder surface;

        OpenTask(CameraThread thread, SurfaceHolder surface, CameraController.CameraStateListener previewTarget) {
            this.thread = thread;
            this.surface = surface;
            this.previewTarget = previewTarget;
        }

        /** Hands the (stored and configured) settings to the new camera. */
        public void applyParameters() {
            thread.parameters.apply(thread.camera);
        }
    }

    /** What a photo asks for: the full-size picture, and the flash mode to restore after it. */
    public static final class PhotoRequest {
        public final boolean highRes;
        public final String savedFlashMode;

        public PhotoRequest(boolean highRes, String savedFlashMode) {
            this.highRes = highRes;
            this.savedFlashMode = savedFlashMode;
        }
    }

    /** One photo: taken (after focusing, when asked) and handed to the server by PhotoCaptureCallback. */
    public static final class PhotoTask {
        public final CameraThread thread;
        public final PhotoRequest request;
        public boolean focused;

        PhotoTask(CameraThread thread, PhotoRequest request) {
            this.thread = thread;
            this.request = request;
        }

        void shoot() {
            CameraController c = thread.camera;
            if (c == null) return;
            pendingPhoto = true;
            // No video frames while the picture is taken; PhotoCaptureCallback brings them back.
            c.setFrameCallback(null);
            c.takePicture(new PhotoCaptureCallback(this));
        }
    }

    public static boolean pendingFocus, pendingPhoto, pendingVideo, videoPreviewActive;
    /**
     * SystemClock.elapsedRealtime() of the last open or frame; the service's overlay reports the
     * camera as failed when it is over 5 s old.
     */
    public static volatile long openTimestamp;
    public static final Object openLock = new Object();
    public static boolean torch = false;
    /** The ImageFormat of the open camera's frames, and the frames seen since it opened. */
    public static int frameFormat;
    public static long frameIndex;

    public final Context context;
    public Handler handler;
    public final Handler.Callback callback = this;
    public CameraController camera;
    public Dimensions previewSize;
    public String cameraName;
    public boolean opening, failed;
    public CameraSettings parameters = new CameraSettings();
    public ModeListener listener;
    public StateCallback stateCallback;
    public CameraController.CameraStateListener previewTarget;
    public SurfaceHolder holder;
    public OpenTask openTask;
    public android.app.Activity host;
    public CameraFactory factory;
    private boolean stopping = false;

    /** Each frame of the open camera goes to the server. */
    public final CameraController.FrameCallback frameCallback = new CameraController.FrameCallback() {
        @Override
        public void onFrame(CameraController.FrameSink frame) {
            openTimestamp = SystemClock.elapsedRealtime();
            frameIndex++;
            Dimensions s = previewSize;
            if (s != null) frame.deliverFrame(s.width, s.height);
            // the screen's video preview shows what the server now has
            if (videoPreviewActive && host instanceof PreviewParent) ((PreviewParent) host).refreshPreview();
        }
    };

    public CameraThread(Context context) {
        this.context = context;
    }

    /** Queues a command; dropped while no handler is set. */
    public void send(int what, Object obj) {
        Handler h = handler;
        if (h != null) h.obtainMessage(what, obj).sendToTarget();
    }

    /** Applies a setting to the open camera and tells the listener; runs on the handler. */
    public void applySetting(CameraControl.Mode mode, String value) {
        parameters.set(mode, value);
        if (camera != null) {
            try {
                parameters.apply(camera);
            } catch (RuntimeException e) {
                Log.e("CameraThread", "Cannot set " + mode, e);
            }
        }
        ModeListener l = listener;
        if (l != null) l.onSettingsChanged(parameters, mode);
    }

    /** An open failed: whoever waits for the open stops waiting, and the overlay shows the failure. */
    public void onCameraError() {
        openTimestamp = 0;
        synchronized (openLock) {
            openLock.notifyAll();
        }
    }

    /** 23: the camera has opened; the state listener gets its settings. */
    public void notifyState(int state, Object arg) {
        if (state == 23 && stateCallback != null) stateCallback.onState(parameters);
    }

    /** Starts the preview; a null surface or target keeps the current one. */
    public void startPreview(SurfaceHolder surface, StateCallback listener, CameraController.CameraStateListener target) {
        if (camera == null) return;
        if (listener != null) stateCallback = listener;
        if (target != null) previewTarget = target;
        try {
            if (surface != null) {
                holder = surface;
                camera.setPreviewDisplay(surface);
            }
            camera.startPreview(previewTarget);
        } catch (IOException | RuntimeException e) {
            Log.e("CameraThread", "Cannot start the preview", e);
            camera.onFailure(e);
        }
    }

    /** Closes the camera and opens it again on the surface (null: the current one). */
    public void restartCamera(SurfaceHolder surface, StateCallback listener) {
        if (listener != null) stateCallback = listener;
        open(surface != null ? surface : holder);
    }

    void open(SurfaceHolder surface) {
        if (stopping) return;
        Log.v("CameraThread", "Start camera");
        release();
        holder = surface;
        opening = true;
        openTimestamp = SystemClock.elapsedRealtime();
        if (factory == null) factory = new CameraFactory(context);
        cameraName = CameraFactory.defaultCameraId();
        if (previewTarget == null) previewTarget = Rolling.preview;
        openTask = new OpenTask(this, surface, previewTarget);
        StateCallback s = stateCallback;
        factory.callback = new CameraOpenCallback(openTask, s == null ? null : s.getOptions(), 8);
        factory.openCamera(cameraName);
    }

    private void release() {
        CameraController c = camera;
        camera = null;
        if (c != null) {
            // Detaches the frame callback before release so no frame arrives for a camera that
            // is gone.
            try {
                c.setFrameCallback(null);
                c.stop();
                c.release();
            } catch (RuntimeException e) {
                Log.e("CameraThread", "release", e);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // When the audio mode is 2 (audio only), every camera command is ignored.
        if (PrefStore.getInt(PrefStore.IntKey.AudioMode) == 2) {
            return false;
        }

        switch (msg.what) {
        case 2:
            Log.v("CameraThread", "Setting preview");
            holder = (SurfaceHolder) msg.obj;
            if (camera != null && holder != null) startPreview(holder, null, null);
            break;
        case 3:
            Log.v("CameraThread", "Focusing");
            if (camera == null || openTask == null) break;
            parameters.focus.inProgress = true;
            camera.cancelAutoFocus();
            camera.autoFocus(new FocusHomingCallback(openTask));
            break;
        case 4:
            Log.v("CameraThread", "Stopping");
            release();
            break;
        case 5:
        case 6:
            torch = msg.what == 5;
            String mode = torch ? "torch" : "off";
            java.util.List<String> modes = parameters.choices.get(CameraControl.Mode.FlashMode);
            if (camera != null && modes != null && modes.contains(mode)) applySetting(CameraControl.Mode.FlashMode, mode);
            break;
        case 7:
            open((SurfaceHolder) msg.obj);
            break;
        case 9:
        case 10: {
            if (camera == null) break;
            final PhotoTask task = new PhotoTask(this, new PhotoRequest(true, null));
            if (msg.what == 9) {
                task.shoot();
                break;
            }
            parameters.focus.inProgress = true;
            camera.autoFocus(new CameraController.AutoFocusCallback() {
                @Override
                public void onFocused() {
                    new FocusHomingEnabledCallback(task).onFocused();
                    task.shoot();
                }
            });
            break; }
        case 12:
            startPreview(null, null, null);
            break;
        case 13:
            stopping = false;
            failed = false;
            break;
        case 16:
            host = (android.app.Activity) msg.obj;
            break;
        case 17:
            release();
            stopping = true;
            if (host == msg.obj) host = null;
            break;
        case 21:
            Log.v("CameraThread", "Network changed");
            break;
        }

        return false;
    }
}
