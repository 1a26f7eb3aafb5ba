/*
 * Hosts the SurfaceView that shows the camera preview and ties its surface lifecycle to the camera
 * server of the parent, which is cast to Rolling wherever it is used. Surface callbacks open or
 * start the camera while the parent is running, and they hand streaming to a background attachment
 * when the surface goes away. setBackground and setCameraActive switch between this view's holder
 * and the holder of WebServer's background view. A start tried before the surface is valid is
 * remembered in pendingStart and retried in surfaceCreated. The first camera state report builds
 * the parent's settings actions once.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.navigation.AppLog;

import com.garbelio.webcam.CameraThread;
import com.garbelio.webcam.LayoutLoader;
import com.garbelio.webcam.Rolling;
import com.garbelio.webcam.ServerMarker;
import com.garbelio.webcam.WebServer;

public class CamPreview extends FrameLayout implements CameraController.CameraStateListener {

    public ServerMarker parent;

    /**
     * Token for posted refresh tasks, so scheduleRestart removes only its own pending runs.
     */
    public Object lock = new Object();
    public RefreshTask refreshTask = new RefreshTask();

    public boolean cameraActive = true;

    public final Context context;
    public boolean inBackground = false;
    public SurfaceView surfaceView = null;
    public SurfaceCallback surfaceCallback = new SurfaceCallback();
    public boolean pendingStart = false;
    public CameraListener cameraListener = new CameraListener();

    public CamPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createSurface();
    }

    public final void createSurface() {
        // The callback is removed from the old holder first, so a replaced SurfaceView no longer
        // drives the camera.
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null)
                holder.removeCallback(surfaceCallback);
        }
        surfaceView = new SurfaceView(context);
        removeAllViews();
        addView(surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder != null) {
            holder.addCallback(surfaceCallback);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // WebServer's background surface is rebuilt alongside the new view, but only when a server
        // instance exists.
        if (WebServer.instance != null) {
            AppLog.debug("Remaking bgSurf");
            WebServer.instance.removeBgSurface();
            WebServer.instance.createBgSurface();
        }
    }

    public final void scheduleRestart() {
        Handler h = getHandler();
        if (h == null) {
            AppLog.debug("onCameraError: CamPreview is detached, not restarting!");
            return;
        }
        // Removing earlier runs first collapses repeated calls into a single preview restart, 1500
        // ms after the last call.
        h.removeCallbacks(refreshTask, lock);
        h.postAtTime(refreshTask, lock, SystemClock.uptimeMillis() + 1500);
    }

    public final boolean startCamera() {
        // Returns false without touching the camera while the holder or surface is missing or the
        // surface is not yet valid, so the caller can defer the start.
        SurfaceHolder holder = getSurfaceView().getHolder();
        if (holder == null)
            return false;
        Surface surf = holder.getSurface();
        if (surf == null)
            return false;
        if (!surf.isValid())
            return false;
        // attachStreamer gets false here, while every background transition in this class passes
        // true.
        WebServer.attachStreamer(false, ((Rolling) parent).server);
        ((Rolling) parent).server.restartPreview(holder);
        ((Rolling) parent).server.startCamera(cameraListener);
        return true;
    }

    public final boolean hasActiveParent() {
        ServerMarker s = parent;
        if (s == null)
            return false;
        // A null parent counts as not running.
        return ((Rolling) s).running;
    }

    public final void setBackground(boolean inBackground) {
        AppLog.state("InBackground", inBackground);
        // Only real transitions act, so repeating the current value does nothing.
        if (!this.inBackground && inBackground) {
            this.inBackground = inBackground;
            WebServer.attachStreamer(true, ((Rolling) parent).server);
        } else if (this.inBackground && !inBackground) {
            this.inBackground = inBackground;
            // Leaving the background restarts the camera only while the parent runs, and a surface
            // that is not ready defers the start to surfaceCreated.
            if (!((Rolling) parent).running)
                return;
            if (!startCamera())
                pendingStart = true;
        }
    }

    public SurfaceHolder getEffectiveHolder() {
        // In the background this is the holder of WebServer's background view, or null when there
        // is no server instance or no background view; otherwise it is this view's holder,
        // creating the surface if needed.
        return inBackground ?
                WebServer.instance == null ? null :
                        WebServer.bgView == null ? null : WebServer.bgView.preview.holder
                : getSurfaceView().getHolder();
    }

    public SurfaceView getSurfaceView() {
        if (surfaceView == null)
            createSurface();
        return surfaceView;
    }

    public void setCameraActive(boolean active) {
        // Unchanged values return early, so the camera is never reopened or stopped twice for the
        // same state.
        if(cameraActive == active)
            return;

        cameraActive = active;
        // The camera is paused or resumed only while the inactivity preference is on; otherwise
        // only the flag changes.
        if(PrefStore.getBool(PrefStore.BoolKey.InactivityDisableCamera))
        {
            if(cameraActive) {
                //resume camera
                if(inBackground)
                {
                    // In the background the stream is reattached to the background target instead
                    // of opening the camera on this view.
                    WebServer.attachStreamer(true, ((Rolling) parent).server);
                }
                else if(hasActiveParent())
                {
                    ((Rolling) parent).server.setHolder(getSurfaceView().getHolder());
                    ((Rolling) parent).server.controller.openCamera(getEffectiveHolder(), cameraListener, this);
                }
            }
            else
            {
                //pause camera
                ((Rolling) parent).server.stopCamera();
            }
        }
    }

    /** Stops the camera that previews here. */
    public void stopPreview() {
        // Does nothing when no parent is set.
        if (parent != null)
            ((Rolling) parent).server.stopCamera();
    }

    public void setParent(ServerMarker server) {
        parent = server;
    }

    private class RefreshTask implements Runnable {
        @Override
        public final void run() {
            // Runs 1500 ms after scheduleRestart and restarts the preview on whichever holder is
            // effective at that moment, which can be null in the background.
            ServerMarker parent = CamPreview.this.parent;
            if (parent != null)
                ((Rolling) parent).server.restartPreview(getEffectiveHolder());
        }
    }

    private class SurfaceCallback implements android.view.SurfaceHolder.Callback {
        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Every surface change reopens the camera on the new holder while the parent runs.
            if (hasActiveParent())
                ((Rolling)parent).server.controller.openCamera(holder, cameraListener, CamPreview.this);
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            // Only the foreground surface starts the camera here, because in the background the
            // camera uses WebServer's background holder.
            if (!inBackground && hasActiveParent()) {
                ((Rolling) parent).server.setHolder(holder);
                ((Rolling) parent).server.startCamera(cameraListener);
            }
            // a start deferred while leaving the background is retried once the surface exists
            if (pendingStart) {
                pendingStart = false;
                startCamera();
            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder unused) {
            // When the visible surface disappears, streaming moves to the background attachment so
            // it continues while the parent runs.
            if (hasActiveParent())
                WebServer.attachStreamer(true, ((Rolling)parent).server);
        }
    }

    private class CameraListener implements CameraThread.StateCallback {

        @Override
        public final void onState(CameraSettings settings) {
            Rolling rolling = (Rolling)parent;
            // The owner is set on every report, but settings actions and the layout load happen
            // only once per parent, guarded by its handled flag.
            settings.owner = rolling;
            if (rolling.handled)
                return;
            rolling.handled = true;
            rolling.settingsActions = settings.createSettingsActions(rolling);
            View layout = rolling.customLayout;
            if(layout != null)
                layout.post(new LayoutLoader(rolling));
        }

        @Override
        public final CameraThread.Options getOptions() {
            // No custom options are requested from the camera thread.
            return null;
        }
    }

    public class BgVideoLayoutParams extends WindowManager.LayoutParams {}
}
