package com.garbelio.webcam.utils;

/*
 * STAND-IN for the app's UVC (USB) camera backend, which drives a USB camera through the UVC
 * camera library (com.serenegiant.usb.UVCCamera) that cannot be had. Opening one fails with
 * UnsupportedOperationException, which CameraFactory reports as UsbCamera.OpenException; the
 * USBMonitor stand-in hands out no device anyway.
 */

import android.view.SurfaceHolder;

import com.serenegiant.usb.USBMonitor;

public final class UsbCamera implements CameraController {
    public static final class OpenException extends Exception {
        public OpenException() {
            super("USB camera is gone");
        }

        public OpenException(Throwable cause) {
            super("Cannot open the USB camera", cause);
        }
    }

    public final CameraSettings state;
    public CameraStateListener preview;

    public UsbCamera(USBMonitor.UsbControlBlock ctrlBlock, CameraSettings state) {
        throw new UnsupportedOperationException("no UVC camera library");
    }

    /** The device failed: the preview restarts the camera. */
    public void fail(Exception e) {
        onFailure(e);
    }

    @Override public void setPreviewDisplay(SurfaceHolder holder) { }
    @Override public void onFailure(Throwable exception) {
        if (preview != null) preview.scheduleRestart();
    }
    @Override public void setBufferCount(int width, int height, int buffers) { }
    @Override public void takePicture(PictureCallback callback) {
        callback.onPicture(java.nio.ByteBuffer.wrap(new byte[0]));
    }
    @Override public void startPreview(CameraStateListener previewHolder) {
        preview = previewHolder;
    }
    @Override public void setFrameCallback(FrameCallback callback) { }
    @Override public void autoFocus(AutoFocusCallback callback) {
        callback.onFocused();
    }
    @Override public void stop() { }
    @Override public CameraSettings getParameters() {
        return state;
    }
    @Override public void cancelAutoFocus() { }
    @Override public void release() { }
}
