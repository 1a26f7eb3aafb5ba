package com.garbelio.webcam.utils;

import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.view.SurfaceHolder;

import androidx.navigation.AppLog;

import com.garbelio.webcam.Interop;

import kinds.EndpointKind;
import endpoints.WebServerEndpoint;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Legacy android.hardware.Camera controller. Preview frames go through caller-sized buffers that
 * are recycled after each frame.
 */
public final class Camera1Controller implements CameraController
{
    public Camera camera;
    public int cameraId;
    public Camera1Parameters settings;

    public byte[][] previewBuffers;
    public CameraStateListener previewHolder;
    /**
     * YV12 size: Y stride rounded up to 16, each chroma stride half of that rounded up to 16, with
     * two chroma planes of height/2 rows. 1000x600 gives 1008*600 + 512*300*2 = 912000.
     */
    public static int getFrameBufferSize(int width, int height)
    {
        // Buffer stride is aligned to 16 pixels
        int alignment = 16;
        double ypstride = width;
        int yStride = (int) Math.ceil(ypstride / alignment) * alignment;
        double uvpstride = yStride / 2;
        return (int) Math.ceil(uvpstride / alignment) * alignment * height / 2 * 2 + yStride * height;
    }
    public final class PreviewFrameBuffer implements FrameSink
    {
        public byte[] data = null;
        @Override
        public void deliverFrame(int width, int height)
        {
            ActivityHelper.deliverFrame(width, height, data);
        }
    }
    public PreviewFrameBuffer frameHolder = new PreviewFrameBuffer();
    public boolean buffersQueued = false;

    /**
     * Any RuntimeException from open becomes IOException. Existing settings are reused, and
     * attached to this controller, only when they are Camera1Parameters.
     */
    public Camera1Controller(int id, CameraSettings cameraParameters) throws IOException
    {
        AppLog.info("IPWebcam", "Creating Camera1");
        cameraId = id;
        camera = null;
        try
        {
            camera = Camera.open(id);
        }
        catch (RuntimeException e) {}
        if (camera == null)
            throw new IOException("Cannot open camera");
        if (cameraParameters == null || !(cameraParameters instanceof Camera1Parameters))
            settings = new Camera1Parameters(this);
        else
        {
            settings = (Camera1Parameters) cameraParameters;
            settings.attach(this);
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder previewHolder) throws IOException
    {
        camera.setPreviewDisplay(previewHolder);
        if (cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT &&
                android.os.Build.DEVICE.equals("bullhead"))
            camera.setDisplayOrientation(180);
    }

    @Override
    public void onFailure(Throwable exception)
    {
        if (previewHolder != null)
        {
            previewHolder.scheduleRestart();
        }
    }

    @Override
    public void setBufferCount(int width, int height, int buffers)
    {
        // A count of 0 drops the buffers and clears buffersQueued, so the next setFrameCallback
        // queues buffers again.
        if (buffers == 0)
        {
            previewBuffers = null;
            buffersQueued = false;
        }
        else
        {
            int size = getFrameBufferSize(width, height);
            try {
                previewBuffers = new byte[buffers][];
                for (int i = 0; i < buffers; i++)
                    previewBuffers[i] = new byte[size];
            }
            catch(OutOfMemoryError memEx)
            {
                // If allocation fails the controller is left with no buffers rather than a partial
                // set.
                previewBuffers = null;
            }
        }
    }

    @Override
    public void takePicture(final PictureCallback callback)
    {
        // Old GPS EXIF is always removed first, so stale data is not carried into the next photo.
        // Missing altitude is written as 0, and time goes from ms to seconds.
        int locationMode = PrefStore.getInt(PrefStore.IntKey.PhotoStoreExifLocation);
        Camera.Parameters params = camera.getParameters();
        params.removeGpsData();
        if (locationMode != 0)
        {
            WebServerEndpoint endpoint = (WebServerEndpoint) Interop.getEndpoint(EndpointKind.Webserver);
            if (endpoint != null)
            {
                Location location = endpoint.getLocation(locationMode);
                if (location != null)
                {
                    if (location.hasAltitude())
                        params.setGpsAltitude(location.getAltitude());
                    else
                        params.setGpsAltitude(0);
                    String provider = location.getProvider();
                    if (provider == null)
                        provider = "unknown";
                    params.setGpsProcessingMethod(provider.toUpperCase());
                    params.setGpsLatitude(location.getLatitude());
                    params.setGpsLongitude(location.getLongitude());
                    params.setGpsTimestamp(location.getTime() / 1000);
                }
            }
        }
        camera.setParameters(params);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                SensorStandIn.pictures(Camera1Controller.this, callback).onPicture(ByteBuffer.wrap(bytes));
            }
        });
    }

    @Override
    public void startPreview(CameraStateListener previewHolder)
    {
        this.previewHolder = previewHolder;
        camera.startPreview();
        SensorStandIn.previewing(this);
    }

    @Override
    final public void setFrameCallback(final FrameCallback callback)
    {
        if (callback == null)
        {
            // The camera drops its queued buffers when the callback is cleared, so they are queued
            // again with the next callback.
            camera.setPreviewCallbackWithBuffer(null);
            buffersQueued = false;
            return;
        }
        else
        {
            Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera)
                {
                    // The buffer goes back to the camera right after onFrame returns, so consumers
                    // must copy rather than keep the data.
                    frameHolder.data = data;
                    callback.onFrame(frameHolder);
                    frameHolder.data = null;
                    camera.addCallbackBuffer(data);
                }
            };
            camera.setPreviewCallbackWithBuffer(previewCallback);
        }
        // Buffers are queued only once until setBufferCount(..., 0) or a cleared callback resets
        // the flag.
        if (!buffersQueued)
        {
            buffersQueued = true;
            if (previewBuffers != null)
            {
                for (int i = 0; i < previewBuffers.length; i++)
                    camera.addCallbackBuffer(previewBuffers[i]);
            }
            else
                camera.addCallbackBuffer(null);
        }
    }

    @Override
    public void autoFocus(final AutoFocusCallback callback)
    {
        camera.autoFocus(new Camera.AutoFocusCallback()
        {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                callback.onFocused();
            }
        });
    }

    @Override
    public void stop()
    {
        camera.stopPreview();
    }

    @Override
    public CameraSettings getParameters()
    {
        return settings;
    }

    @Override
    public void cancelAutoFocus()
    {
        camera.cancelAutoFocus();
    }

    @Override
    public void release()
    {
        SensorStandIn.released(camera);
        camera.release();
    }
}
