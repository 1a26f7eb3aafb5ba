package endpoints;

import android.content.Context;
import android.view.SurfaceHolder;

import com.garbelio.webcam.CameraControl;
import com.garbelio.webcam.CameraThread;
import com.garbelio.webcam.Interop;
import com.garbelio.webcam.utils.CameraController;

import java.util.concurrent.atomic.AtomicInteger;

import kinds.EndpointKind;

/**
 * The camera side of the server as the server screen drives it: every camera job goes to the
 * CameraThread as a message (see its codes). It also owns the recordings storage, which it
 * registers with the server.
 */
public final class ServerEndpoint extends Endpoint implements Streamer {
    /** The last battery intent values, for the server's status. */
    public static final AtomicInteger batteryPlugged = new AtomicInteger(-1), batteryLevel = new AtomicInteger(0),
            batteryScale = new AtomicInteger(1), batteryTemperature = new AtomicInteger(-9999),
            batteryVoltage = new AtomicInteger(0);

    public final Context context;
    public CameraThread camera;
    public SurfaceHolder holder;
    public final StorageEndpoint storage;
    /** Opens the camera on a surface for a preview, which is asked to restart it after errors. */
    public interface Opener {
        void openCamera(SurfaceHolder holder, CameraThread.StateCallback listener, CameraController.CameraStateListener preview);
    }

    /**
     * Order matters: startCamera sends the stored holder with message 7, so the holder must be set
     * first. The preview target is also set before the camera is started.
     */
    public final Opener controller = new Opener() {
        @Override
        public void openCamera(SurfaceHolder h, CameraThread.StateCallback listener, CameraController.CameraStateListener preview) {
            setHolder(h);
            camera.previewTarget = preview;
            startCamera(listener);
        }
    };

    /**
     * Each construction registers a new storage and web server endpoint with Interop.
     */
    public ServerEndpoint(Context rolling) {
        super(EndpointKind.Camera.ordinal());
        context = rolling;
        storage = new StorageEndpoint(StorageEndpoint.defaultRoot(rolling));
        Interop.registerEndpoint(storage);
        Interop.registerEndpoint(new WebServerEndpoint(rolling));
    }

    @Override
    public void setPreviewHolder(SurfaceHolder h) {
        holder = h;
        // The holder is kept even without a camera, so a later start uses it. Message 2 hands the
        // new surface to an open camera.
        if (camera != null) camera.send(2, h);
    }

    public void setHolder(SurfaceHolder h) {
        holder = h;
    }

    public void startCamera(CameraThread.StateCallback listener) {
        // The listener is set before the start message is queued.
        camera.stateCallback = listener;
        camera.send(7, holder);
    }

    public void restartPreview(SurfaceHolder h) {
        holder = h;
        camera.send(7, h);
    }

    public void reopenCamera(boolean restart) {
        // With restart false nothing happens.
        if (restart) camera.send(7, holder);
    }

    public void stopCamera() {
        camera.send(4, null);
    }

    /** Stops recording and the camera left from an earlier run. */
    public void stopCapture() {
        // Recording is stopped before the camera. The camera may be null here, but recording is
        // still stopped.
        Interop.recordVideoStop();
        if (camera != null) camera.send(4, null);
    }

    /** Turns the torch of the open camera on or off: toggle 1 flips the camera's flash mode, else on is taken as given. */
    public void toggleLed(int on, int toggle) {
        // Reads the flash mode on the caller's thread. A missing mode is not "torch", so a toggle
        // then turns the torch on. Message 5 means on and 6 means off.
        boolean want = toggle == 1 ? !"torch".equals(camera.parameters.values.get(CameraControl.Mode.FlashMode)) : on == 1;
        camera.send(want ? 5 : 6, null);
    }

    /**
     * The camera's settings as JSON members, without the outer braces (scripts' getConfigurationDesc):
     * "key": {"value": current, "choices": [...]}. The format argument is not used.
     */
    public String describeConfiguration(int format) {
        com.garbelio.webcam.utils.CameraSettings settings = camera.parameters;
        org.json.JSONObject out = new org.json.JSONObject();
        try {
            for (java.util.Map.Entry<CameraControl.Mode, java.util.List<String>> e : settings.choices.entrySet())
                out.put(e.getKey().key, new org.json.JSONObject().put("value", settings.values.get(e.getKey()))
                        .put("choices", new org.json.JSONArray(e.getValue())));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        String json = out.toString();
        // Drops the outer braces, e.g. {"a":{...}} becomes "a":{...}. No settings give "".
        return json.substring(1, json.length() - 1);
    }

    public void setSetting(final CameraControl.Mode mode, final String value) {
        // Modes without a key are not camera parameters; they go to Interop under their enum name.
        if (mode.key == null) {
            Interop.setSetting(mode.name(), value);
            return;
        }
        // Applied on the camera's handler thread, after this method returns.
        camera.handler.post(new Runnable() {
            @Override
            public void run() {
                camera.applySetting(mode, value);
            }
        });
    }

    /** Sets the camera's state listener, which gets the current settings at once. */
    public void setStateCallback(final CameraThread.StateCallback listener) {
        camera.stateCallback = listener;
        // The listener hears the settings on the camera's handler thread, not on the caller's.
        camera.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onState(camera.parameters);
            }
        });
    }

    /**
     * The server has started or stopped a recording (Interop's record calls): on the camera's
     * handler the settings show it and their listener hears VideoRecording.
     */
    public static void recordingChanged(final boolean active) {
        Endpoint e = Interop.getEndpoint(EndpointKind.Camera);
        final CameraThread camera = e instanceof ServerEndpoint ? ((ServerEndpoint) e).camera : null;
        // Without a camera endpoint or handler, nothing is posted and recordState keeps its old
        // value.
        if (camera == null || camera.handler == null) return;
        camera.handler.post(new Runnable() {
            @Override
            public void run() {
                com.garbelio.webcam.utils.CameraSettings.recordState.active = active;
                CameraThread.ModeListener l = camera.listener;
                if (l != null) l.onSettingsChanged(camera.parameters, CameraControl.Mode.VideoRecording);
            }
        });
    }

    public void requestSettings(final CameraThread.SettingsCallback callback) {
        camera.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSettings(camera.parameters);
            }
        });
    }

    /** The server asks for a photo (Interop.shootSavePhoto); it comes back through Interop.photoData. */
    public void takePhoto(boolean autofocus) {
        // 10 takes the photo with autofocus and 9 without. Without a camera nothing happens.
        if (camera != null) camera.send(autofocus ? 10 : 9, null);
    }
}
