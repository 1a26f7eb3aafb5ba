package com.garbelio.webcam;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.garbelio.webcam.utils.CameraSettings;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.PrefStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Single camera owner: commands arrive as Messages on the handler Rolling gives it (send), and
 * preview frames are handed to the server (Interop.frameData), which encodes and serves them.
 *
 * Codes: 2 set preview surface, 3 focus, 4 stop, 5/6 torch on/off, 7 open and start on a surface,
 * 12 start preview, 13 new run (clears the stop), 16 attach the server screen, 17 detach it and
 * release the camera, 21 network changed.
 */
public class CameraThread implements Camera.PreviewCallback, Handler.Callback {
    /** Told of a changed camera setting. */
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

    public static boolean pendingFocus, pendingPhoto, pendingVideo, videoPreviewActive;
    /**
     * SystemClock.elapsedRealtime() of the last open or frame; the service's overlay reports the
     * camera as failed when it is over 5 s old.
     */
    public static volatile long openTimestamp;
    public static final Object openLock = new Object();
    public static boolean torch = false;

    public final Context context;
    public Handler handler;
    public final Handler.Callback callback = this;
    public Camera camera;
    public Camera.Size previewSize;
    public String cameraName;
    public boolean opening, failed;
    public CameraSettings settings = new CameraSettings();
    public ModeListener listener;
    public StateCallback stateCallback;
    public android.app.Activity host;
    private boolean stopping = false;
    byte[] mCameraData;

    public CameraThread(Context context) {
        this.context = context;
    }

    /** Queues a command; dropped while no handler is set. */
    public void send(int what, Object obj) {
        Handler h = handler;
        if (h != null) h.obtainMessage(what, obj).sendToTarget();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        openTimestamp = SystemClock.elapsedRealtime();
        Camera.Size s = previewSize;
        if (s != null && data != null && data.length >= s.width * s.height * 3 / 2) {
            // NV21: the Y plane, then V and U interleaved at half resolution.
            int ySize = s.width * s.height;
            ByteBuffer y = ByteBuffer.wrap(data, 0, ySize).slice();
            ByteBuffer v = ByteBuffer.wrap(data, ySize, ySize / 2).slice();
            ByteBuffer u = ByteBuffer.wrap(data, ySize + 1, ySize / 2 - 1).slice();
            Interop.frameData(s.width, s.height, y, s.width, u, s.width, 2, v, s.width, 2,
                    SystemClock.elapsedRealtimeNanos() / 1000L);
        }
        // Hands the buffer back to the camera so the next preview frame has somewhere to land.
        if (cam != null && mCameraData != null) cam.addCallbackBuffer(mCameraData);
    }

    /** Applies a setting to the open camera and tells the listener; runs on the handler. */
    public void applySetting(CameraControl.Mode mode, String value) {
        settings.values.put(mode, value);
        if (camera != null && mode.key != null) {
            try {
                Camera.Parameters p = camera.getParameters();
                p.set(mode.key, value);
                camera.setParameters(p);
            } catch (RuntimeException e) {
                Log.e("CameraThread", "Cannot set " + mode, e);
            }
        }
        ModeListener l = listener;
        if (l != null) l.onSettingsChanged(settings, mode);
    }

    private static int cameraId(String name) {
        int facing = "ffc".equals(name) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    private void release() {
        if (camera != null) {
            // Detaches the preview callback before release so no frame reaches this object for
            // a camera that is gone.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        mCameraData = null;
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
            try {
                SurfaceHolder holder = (SurfaceHolder) msg.obj;
                if (camera != null)
                    camera.setPreviewDisplay(holder);
            } catch (IOException e) {
            }
            break;
        case 3:
            Log.v("CameraThread", "Focusing");
            if (camera == null) break;
            pendingFocus = true;
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    pendingFocus = false;
                }
            });
            break;
        case 4:
            Log.v("CameraThread", "Stopping");
            release();
            break;
        case 5:
        case 6:
            torch = msg.what == 5;
            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                List<String> modes = p.getSupportedFlashModes();
                String mode = torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                if (modes != null && modes.contains(mode)) {
                    p.setFlashMode(mode);
                    camera.setParameters(p);
                }
            }
            break;
        case 7:
            // Start: reopens the camera with the configured size, then starts the preview on the
            // given surface.
            if (stopping) break;
            Log.v("CameraThread", "Start camera");
            release();
            opening = true;
            openTimestamp = SystemClock.elapsedRealtime();
            try {
                cameraName = PrefStore.getString(PrefStore.StringKey.PrimaryCamera);
                int id = cameraId(cameraName);
                camera = id >= 0 ? Camera.open(id) : Camera.open();
                Camera.Parameters p = camera.getParameters();
                Dimensions d = PrefStore.getResolution(PrefStore.StreamKind.Video);
                if (d != null) {
                    for (Camera.Size size : p.getSupportedPreviewSizes()) {
                        if (size.width == d.width && size.height == d.height) p.setPreviewSize(d.width, d.height);
                    }
                }
                camera.setParameters(p);
                previewSize = camera.getParameters().getPreviewSize();
                settings = new CameraSettings();
                settings.read(camera.getParameters());
            } catch (RuntimeException e) {
                Log.e("CameraThread", "Camera fail ", e);
                failed = true;
                opening = false;
                release();
                Toast.makeText(context, R.string.cannot_open_camera, Toast.LENGTH_LONG).show();
                break;
            }
            Log.v("CameraThread", "Managed Allocation");
            // The preview buffer holds 12 bits per pixel: 640x480 gives 460800 bytes.
            mCameraData = new byte[previewSize.width * previewSize.height * 3 / 2];
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(mCameraData);
            try {
                camera.setPreviewDisplay((SurfaceHolder) msg.obj);
            } catch (IOException e) {
                Log.v("CameraThread", "Failed to set preview");
            }
            camera.startPreview();
            opening = false;
            failed = false;
            synchronized (openLock) {
                openLock.notifyAll();
            }
            if (stateCallback != null) stateCallback.onState(settings);
            break;
        case 12:
            if (camera != null) camera.startPreview();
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
