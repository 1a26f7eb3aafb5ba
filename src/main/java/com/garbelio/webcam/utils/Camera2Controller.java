package com.garbelio.webcam.utils;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.navigation.AppLog;

import com.garbelio.webcam.Interop;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Camera2 controller: preview frames come from a YUV ImageReader and stills from a one-slot JPEG
 * reader. Autofocus sweeps are driven by the results of the repeating preview request.
 */
public final class Camera2Controller implements CameraController
{
    public final String cameraId;
    public boolean busy;
    public boolean repeating;
    public ImageReader previewReader;
    public ImageReader photoReader;
    public int maxImages = 2;
    public SurfaceHolder surfaceHolder;
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    public CameraManager cameraManager;
    public CameraCharacteristics characteristics;
    public Camera2Parameters parameters;
    public PictureCallback pictureCallback;
    public FrameCallback frameCallback;
    public CameraStateListener preview;
    public CaptureListener captureCallback = new CaptureListener();
    public CameraCaptureSession.CaptureCallback repeatingCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            super.onCaptureCompleted(session, request, result);
            if (cameraDevice == null)
                return;
            // A pending photo is sent as a separate still capture from a preview frame's
            // completion, so it always goes out on the session that is running.
            if (photoPending)
            {
                try
                {
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    // This is cleared only after the builder exists, so a failed
                    // createCaptureRequest leaves the photo pending and the next frame retries it.
                    photoPending = false;
                    parameters.applyParameters(builder);
                    builder.addTarget(photoReader.getSurface());
                    session.capture(builder.build(), captureCallback, null);
                }
                catch (CameraAccessException e)
                {
                    e.printStackTrace();
                    // A failed capture still answers the picture callback, with an empty buffer.
                    if (!photoPending && pictureCallback != null)
                        pictureCallback.onPicture(ByteBuffer.wrap(new byte[0]));
                }
            }
            // Track the autofocus state while a sweep runs or the focus is locked
            Integer focus = null;
            if (afSweepInProgress || afLocked)
                focus = result.get(CaptureResult.CONTROL_AF_STATE);
            // The lock is dropped as soon as a result lacks an AF state or reports anything other
            // than one of the two locked states.
            if (afLocked)
            {
                if (focus == null || (focus != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED && focus != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))
                {
                    afLocked = false;
                }
            }
            // A sweep ends on the first result that has no AF state or is locked, focused or not.
            // Waiting callbacks are released in every case.
            if (afSweepInProgress)
            {
                if (focus == null)
                {
                    drainPendingCallbacks(false);
                    afSweepInProgress = false;
                }
                else if (focus.intValue() == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                {
                    drainPendingCallbacks(true);
                    afSweepInProgress = false;
                    afLocked = true;
                }
                else if (focus.intValue() == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
                {
                    drainPendingCallbacks(false);
                    afSweepInProgress = false;
                    afLocked = true;
                }
            }
        }
    };

    public LinkedList<AutoFocusCallback> pendingCallbacks;
    public boolean afSweepInProgress;
    public boolean afSweepPending = false;
    public boolean afCancelRequested = false;
    public boolean afLocked = false;

    /**
     * Lookup failures of either kind surface as IOException. A non-null settings object must be a
     * Camera2Parameters or the cast throws. Null builds fresh parameters from the characteristics.
     */
    public Camera2Controller(CameraManager manager, String cameraId, CameraSettings settings) throws IOException
    {
        afSweepInProgress = false;
        pendingCallbacks = new LinkedList<>();
        photoPending = false;
        this.cameraId = cameraId;
        cameraManager = manager;
        try
        {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        }
        catch (CameraAccessException e)
        {
            AppLog.error(e);
            e.printStackTrace();
            throw new IOException(e);
        }
        catch (RuntimeException rex)
        {
            AppLog.error(rex);
            throw new IOException(rex);
        }

        parameters = (Camera2Parameters)settings;
        if (parameters == null)
            parameters = new Camera2Parameters(characteristics);
        parameters.cameraController = this;
    }

    /**
     * Only "auto" and "face_priority" focus, with a sweep mode other than null, "off" or "edof",
     * start a sweep. Otherwise the callback fires at once. Callbacks that arrive during a running
     * sweep join it instead of starting another.
     */
    @Override
    public void autoFocus(AutoFocusCallback callback)
    {
        String focusMode = parameters.currentValues.get(0, Camera2Parameters.FOCUS_MODE_KEY);
        boolean doSweep = ("auto".equals(focusMode) || "face_priority".equals(focusMode));
        if (doSweep)
        {
            String sweep = parameters.currentValues.get(0, Camera2Parameters.SWEEP_MODE_KEY);
            if (sweep == null || "off".equals(sweep) || "edof".equals(sweep))
                doSweep = false;
        }
        if (doSweep)
        {
            pendingCallbacks.add(callback);
            if (!afSweepInProgress)
            {
                afSweepPending = true;
                afCancelRequested = false;
                parameters.setListener(this);
            }
        }
        else
            callback.onFocused();
    }

    @Override
    public void onFailure(Throwable exception)
    {
        AppLog.error(exception);
        if (preview != null)
            preview.scheduleRestart();
    }

    /**
     * Every callback gets onFocused whatever the outcome, and the list is emptied afterwards.
     */
    public void drainPendingCallbacks(boolean success)
    {
        for (AutoFocusCallback fc : pendingCallbacks)
            fc.onFocused();
        pendingCallbacks.clear();
    }

    /**
     * The next startRepeating sends a CANCEL trigger instead of START. Waiting callbacks are
     * released now rather than on a result.
     */
    @Override
    public void cancelAutoFocus()
    {
        afCancelRequested = true;
        afSweepPending = true;
        drainPendingCallbacks(false);
        parameters.setListener(this);
    }

    /**
     * The value is clamped to at least 1 and used as the preview reader's image count when the
     * next session is built. Width and height are ignored.
     */
    @Override
    public void setBufferCount(int width, int height, int count)
    {
        maxImages = count;
        if (maxImages < 1)
            maxImages = 1;
    }

    /**
     * This only sets a flag. The still request goes out on the next repeating-frame completion, so
     * nothing is captured while no repeating request runs.
     */
    @Override
    public void takePicture(PictureCallback callback)
    {
        pictureCallback = callback;
        photoPending = true;
    }

    /**
     * Needs surfaceHolder and previewReader set up, and does nothing without a session. Success
     * clears busy and sets repeating, so openCameraSession skips later calls unless forced or
     * released.
     */
    public void startRepeating(CaptureRequest.Builder builder)
    {
        try {
            if (captureSession != null) {
                builder.addTarget(surfaceHolder.getSurface());
                builder.addTarget(previewReader.getSurface());
                if (afSweepPending)
                {
                    afSweepPending = false;
                    afSweepInProgress = true;
                    // On cancel the sweep never counts as running, and waiting callbacks are
                    // released right away.
                    if (afCancelRequested) {
                        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        afSweepInProgress = false;
                        drainPendingCallbacks(false);
                        Log.i("IPWC2", "Canceling AF Sweep");
                    }
                    else
                    {
                        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                        Log.i("IPWC2", "Starting AF Sweep");
                    }
                }
                captureSession.setRepeatingRequest(builder.build(), repeatingCallback, null);
                repeating = true;
                busy = false;
            }
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Skipped while repeating or mid-setup unless forced. Without a device the camera is opened
     * asynchronously, and onOpened re-enters here with forceReinit to build the session.
     */
    public void openCameraSession(CameraStateListener previewHolder, boolean forceReinit)
    {
        if (!forceReinit && (repeating || busy))
            return;

        preview = previewHolder;
        busy = true;
        if (cameraDevice == null) {
            try {
                AppLog.info("IPWC2", "Opening new camera2");
                cameraManager.openCamera(cameraId, deviceStateCallback, null);
            }
            catch (CameraAccessException e) {
                AppLog.error(e);
                if (preview != null)
                    preview.scheduleRestart();
                e.printStackTrace();
            }
        }
        else {
            AppLog.info("IPWC2", "Reusing Camera2");
            if (previewReader != null)
            {
                previewReader.close();
                previewReader = null;
            }

            Dimensions dim = parameters.getVideoSize();
            AppLog.info("IPWC2", "Creating imReader " + dim.width + "x" + dim.height);
            previewReader = ImageReader.newInstance(dim.width, dim.height, ImageFormat.YUV_420_888, maxImages);

            // All three surfaces must be outputs of the session, because capture requests may only
            // target surfaces the session was configured with.
            final List<Surface> surfaces = new ArrayList<>();
            final Surface previewSurface = surfaceHolder.getSurface();
            surfaces.add(previewSurface);
            ImageReader.OnImageAvailableListener frameListener = new PreviewFrameListener();
            previewReader.setOnImageAvailableListener(frameListener, null);
            surfaces.add(previewReader.getSurface());
            AppLog.info("IPWC2", "Creating photoReader");
            dim = parameters.getDefaultVideoSize();
            // Holds a single JPEG, sized to the default video size.
            if (photoReader != null)
                photoReader.close();
            photoReader = ImageReader.newInstance(dim.width, dim.height, ImageFormat.JPEG, 1);
            photoReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public void onImageAvailable(ImageReader reader)
                {
                    // The picture callback always gets exactly one answer. It is the single JPEG
                    // plane, or an empty buffer when no usable image arrived.
                    boolean delivered = false;
                    Image image = reader.acquireNextImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        if (planes != null && planes.length == 1 && pictureCallback != null)
                        {
                            pictureCallback.onPicture(planes[0].getBuffer());
                            delivered = true;
                        }
                        image.close();
                    }
                    if (!delivered && pictureCallback != null)
                        pictureCallback.onPicture(ByteBuffer.wrap(new byte[0]));
                    cancelAutoFocus(); // Cancel the autofocus sweep once the photo is done
                }
            }, null);
            surfaces.add(photoReader.getSurface());
            CameraCaptureSession.StateCallback captureCallback;

            try {
                captureCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        if (cameraDevice == null)
                            return;
                        captureSession = session;
                        try {
                            cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            parameters.setListener(Camera2Controller.this);
                        }
                        catch (UnsupportedOperationException cex)
                        {
                            AppLog.error(cex);
                            if (preview != null)
                                preview.scheduleRestart();
                        }
                        catch (CameraAccessException e) {
                            AppLog.error(e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        AppLog.info("IPWC2", "Configure failed");
                        if (preview != null)
                        {
                            new Exception("Capture configuration failed");
                            preview.scheduleRestart();
                        }
                    }
                };
                // An invalid preview surface goes through onConfigureFailed, so it takes the same
                // restart path as a failed configuration.
                if (previewSurface.isValid())
                    cameraDevice.createCaptureSession(surfaces, captureCallback, null);
                else {
                    AppLog.info("IPWC2", "Surface invalid");
                    captureCallback.onConfigureFailed(captureSession);
                }
            }
            catch (CameraAccessException e) {
                AppLog.error(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * An Image is only usable until close(), so frame.image is set just for the duration of
     * onFrame. Consumers must not keep it.
     */
    public final class PreviewFrameListener implements ImageReader.OnImageAvailableListener
    {
        public final class FrameBuffer implements FrameSink
        {
            public Image image;
            @Override
            public void deliverFrame(int width, int height) {
                Image.Plane[] planes = image.getPlanes();
                Image.Plane yPlane = planes[0];
                Image.Plane uPlane = planes[1];
                Image.Plane vPlane = planes[2];
                // Offset in ms between elapsedRealtime and the sensor clock, taken once. A result
                // of exactly 0 is recomputed on the next frame.
                if (firstTimestamp == 0)
                {
                    firstTimestamp = SystemClock.elapsedRealtime() - (image.getTimestamp() / 1000000);
                }
                ByteBuffer yBuf = yPlane.getBuffer();
                ByteBuffer uBuf = uPlane.getBuffer();
                ByteBuffer vBuf = vPlane.getBuffer();
                // The plane layout is logged only once per controller.
                if (!planesLogged)
                {
                    planesLogged = true;
                    AppLog.state("yrs", yPlane.getRowStride());
                    AppLog.state("yps", yPlane.getPixelStride());
                    AppLog.state("ybs", yBuf.remaining());
                    AppLog.state("urs", uPlane.getRowStride());
                    AppLog.state("ups", uPlane.getPixelStride());
                    AppLog.state("ubs", uBuf.remaining());
                    AppLog.state("vrs", vPlane.getRowStride());
                    AppLog.state("vps", vPlane.getPixelStride());
                    AppLog.state("vbs", vBuf.remaining());
                    AppLog.state("cpa", false);
                }
                // Result is in microseconds. Example: offset 3000 ms and image timestamp
                // 2,033,000,000 ns give 3,000,000 + 2,033,000 = 5,033,000.
                long timestamp = firstTimestamp * 1000 + (image.getTimestamp() / 1000);
                // Strides are passed through because YUV_420_888 rows may be padded and chroma
                // samples may be interleaved, with a pixel stride of 2.
                Interop.frameData(width, height, yBuf, yPlane.getRowStride(), uBuf, uPlane.getRowStride(), uPlane.getPixelStride(), vBuf, vPlane.getRowStride(), vPlane.getPixelStride(), timestamp);
            }
        }

        public long firstTimestamp;

        public FrameBuffer frame = new FrameBuffer();
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image image = reader.acquireNextImage();
            if (image != null)
            {
                if (frameCallback != null) {
                    frame.image = image;
                    frameCallback.onFrame(frame);
                    frame.image = null;
                }
                image.close();
            }
            else
                Log.v("IPWC2", "Image is null");
        }
    }

    public boolean photoPending;
    public boolean planesLogged = false;
    public CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            AppLog.info("IPWC2", "Opened Camera2");
            cameraDevice = camera;
            // Forced, because busy is already set by the call that opened the device.
            openCameraSession(preview, true); // Reinitialize session
        }
        @Override
        public void onDisconnected(CameraDevice camera)
        {
            camera.close();
            cameraDevice = null;
            repeating = false;
        }
        @Override
        public void onError(CameraDevice camera, int error)
        {
            AppLog.info("IPWC2", String.format("Camera2 Error: %d", error));
            if (preview != null)
            {
                new Exception("Camera2 onError");
                preview.scheduleRestart();
            }
        }
    };

    /**
     * Clears busy and repeating so the next startPreview rebuilds. The session is closed before
     * the device, and the readers after it.
     */
    @Override
    public void release()
    {
        busy = false;
        repeating = false;
        if (captureSession != null)
        {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null)
        {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewReader != null)
        {
            previewReader.close();
            previewReader = null;
        }
        if (photoReader != null)
        {
            photoReader.close();
            photoReader = null;
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder)
    {
        surfaceHolder = holder;
    }

    @Override
    public void stop()
    {
        release();
    }

    @Override
    public void startPreview(CameraStateListener previewHolder)
    {
        openCameraSession(previewHolder, false);
    }

    @Override
    public void setFrameCallback(FrameCallback frameCallback)
    {
        this.frameCallback = frameCallback;
    }

    @Override
    public CameraSettings getParameters()
    {
        return parameters;
    }
}
