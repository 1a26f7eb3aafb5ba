package com.garbelio.webcam.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.lang.reflect.Method;

/**
 * The settings of an android.hardware.Camera (Camera1Controller): read from and applied to its
 * Camera.Parameters. Sizes and fps are what the camera runs with.
 */
public final class Camera1Parameters extends CameraSettings {
    /** Camera.setDisplayOrientation where the platform has it, else null. */
    public static Method orientationMethod;

    static {
        // Looked up by reflection so this class still loads where Camera lacks the method.
        try {
            orientationMethod = Camera.class.getMethod("setDisplayOrientation", int.class);
        } catch (NoSuchMethodException e) {
            orientationMethod = null;
        }
    }

    public Camera1Controller controller;

    public Camera1Parameters(Camera1Controller controller) {
        attach(controller);
    }

    public void attach(Camera1Controller controller) {
        this.controller = controller;
    }

    @Override
    public void initialize() {
        read(controller.camera.getParameters());
    }

    /** The configured video and photo sizes (when the camera has them), YV12 frames and the values. */
    @Override
    public void apply(CameraController camera) {
        Camera c = ((Camera1Controller) camera).camera;
        Camera.Parameters p = c.getParameters();
        Dimensions video = super.getVideoSize(), photo = super.getPhotoSize();
        // Sizes the camera does not list are skipped, so it keeps its current preview or picture
        // size.
        if (supports(p.getSupportedPreviewSizes(), video)) p.setPreviewSize(video.width, video.height);
        if (supports(p.getSupportedPictureSizes(), photo)) p.setPictureSize(photo.width, photo.height);
        // YV12 is the plane layout deliverFrame slices.
        p.setPreviewFormat(ImageFormat.YV12);
        // Modes without a parameter key or without a value are left as the camera has them.
        for (java.util.Map.Entry<com.garbelio.webcam.CameraControl.Mode, String> e : values.entrySet())
            if (e.getKey().key != null && e.getValue() != null) p.set(e.getKey().key, e.getValue());
        // Nothing reaches the camera until this call.
        c.setParameters(p);
    }

    /** Whether size is set and among the camera's sizes. */
    static boolean supports(java.util.List<Camera.Size> sizes, Dimensions size) {
        // A null or invalid size, or a missing size list, counts as unsupported.
        if (size == null || !size.isValid() || sizes == null) return false;
        for (Camera.Size s : sizes) if (s.width == size.width && s.height == size.height) return true;
        return false;
    }

    @Override
    public Dimensions getVideoSize() {
        // Read from the camera itself, not from the stored setting.
        Camera.Size s = controller.camera.getParameters().getPreviewSize();
        return new Dimensions(s.width, s.height);
    }

    @Override
    public Dimensions getPhotoSize() {
        Camera.Size s = controller.camera.getParameters().getPictureSize();
        return new Dimensions(s.width, s.height);
    }

    @Override
    public int getFps() {
        // The preview rate is in whole fps; times 1000 matches the base unit, so 30 fps gives
        // 30000.
        return controller.camera.getParameters().getPreviewFrameRate() * 1000;
    }

    @Override
    public int getFrameFormat() {
        return controller.camera.getParameters().getPreviewFormat();
    }

    @Override
    public java.util.List<Dimensions> getSupportedSizes() {
        return sizes(controller.camera.getParameters().getSupportedPreviewSizes());
    }

    @Override
    public java.util.List<Dimensions> getSupportedPhotoSizes() {
        return sizes(controller.camera.getParameters().getSupportedPictureSizes());
    }

    static java.util.List<Dimensions> sizes(java.util.List<Camera.Size> sizes) {
        java.util.List<Dimensions> out = new java.util.ArrayList<>();
        // A null list gives an empty result.
        if (sizes != null) for (Camera.Size s : sizes) out.add(new Dimensions(s.width, s.height));
        return out;
    }
}
