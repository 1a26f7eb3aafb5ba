package com.garbelio.webcam.utils;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import androidx.navigation.AppLog;

import com.garbelio.webcam.CameraControl;

import java.util.ArrayList;
import java.util.List;

import options.Column;
import options.OptionTable;

/**
 * The settings of a camera2 camera (Camera2Controller): its focus modes and flash from the
 * characteristics, applied to each repeating request. currentValues is one row: the focus mode and
 * the mode the autofocus sweep runs in (both camera2 AF mode names).
 */
public final class Camera2Parameters extends CameraSettings {
    public static final Column<String> FOCUS_MODE_KEY = AppLog.stringColumn();
    public static final Column<String> SWEEP_MODE_KEY = AppLog.stringColumn();
    /**
     * The index is the camera2 CONTROL_AF_MODE value (OFF 0, AUTO 1, MACRO 2, CONTINUOUS_VIDEO 3,
     * CONTINUOUS_PICTURE 4, EDOF 5). Both the lookups in initialize and in applyParameters depend
     * on this order.
     */
    static final String[] AF_NAMES = { "off", "auto", "macro", "continuous-video", "continuous-picture", "edof" };

    public final CameraCharacteristics characteristics;
    public Camera2Controller cameraController;
    public OptionTable currentValues;

    public Camera2Parameters(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
        initialize();
    }

    @Override
    public void initialize() {
        List<String> focus = new ArrayList<>();
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Modes outside the table are skipped. With none left, no FocusMode choice or value is
        // added.
        if (modes != null) for (int m : modes) if (m >= 0 && m < AF_NAMES.length) focus.add(AF_NAMES[m]);
        if (!focus.isEmpty()) {
            choices.put(CameraControl.Mode.FocusMode, focus);
            // A focus mode already stored is kept; otherwise continuous-video is preferred, else
            // the first listed mode.
            if (!values.containsKey(CameraControl.Mode.FocusMode))
                values.put(CameraControl.Mode.FocusMode, focus.contains("continuous-video") ? "continuous-video" : focus.get(0));
        }
        Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // The flash is offered only as a torch, off or on, and starts off.
        if (flash != null && flash) {
            List<String> flashModes = new ArrayList<>();
            flashModes.add("off");
            flashModes.add("torch");
            choices.put(CameraControl.Mode.FlashMode, flashModes);
            if (!values.containsKey(CameraControl.Mode.FlashMode)) values.put(CameraControl.Mode.FlashMode, "off");
        }
        set(CameraControl.Mode.FocusMode, values.get(CameraControl.Mode.FocusMode));
    }

    @Override
    public void set(CameraControl.Mode mode, String value) {
        // A null value leaves values untouched but still rebuilds currentValues.
        if (value != null) super.set(mode, value);
        String focusMode = values.get(CameraControl.Mode.FocusMode);
        // Rebuilt on every set, so the row always holds the current focus mode in both columns. It
        // is null when the camera has no focus modes.
        currentValues = OptionTable.create(null, new Object[] { focusMode, focusMode }, new Column[] { FOCUS_MODE_KEY, SWEEP_MODE_KEY });
    }

    @Override
    public void apply(CameraController camera) {
        setListener(camera);
    }

    /** Starts (or renews) the controller's repeating preview request with these values. */
    public void setListener(CameraController controller) {
        Camera2Controller c = (Camera2Controller) controller;
        // Until the device and session are open, this does nothing, and the values reach the
        // camera only on a later call.
        if (c.cameraDevice == null || c.captureSession == null) return;
        try {
            CaptureRequest.Builder builder = c.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            applyParameters(builder);
            c.startRepeating(builder);
        } catch (CameraAccessException | RuntimeException e) {
            AppLog.error(e);
        }
    }

    public void applyParameters(CaptureRequest.Builder builder) {
        // indexOf gives the AF mode constant. An unknown or missing name sets no AF mode.
        int af = java.util.Arrays.asList(AF_NAMES).indexOf(values.get(CameraControl.Mode.FocusMode));
        if (af >= 0) builder.set(CaptureRequest.CONTROL_AF_MODE, af);
        // FLASH_MODE is set only when the camera has a flash mode entry; cameras without a flash
        // get no flash key.
        if ("torch".equals(values.get(CameraControl.Mode.FlashMode)))
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        else if (values.containsKey(CameraControl.Mode.FlashMode))
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
    }

    /** The configured size when the camera gives YUV frames of it, else the default. */
    @Override
    public Dimensions getVideoSize() {
        Dimensions d = super.getVideoSize();
        // The configured size counts only if it is listed for YUV_420_888. A stored size the
        // camera lacks falls back to the default.
        for (Size s : yuvSizes())
            if (d != null && s.getWidth() == d.width && s.getHeight() == d.height) return d;
        return getDefaultVideoSize();
    }

    /** The camera's first (largest) YUV size; 640x480 when it lists none. */
    public Dimensions getDefaultVideoSize() {
        Size[] sizes = yuvSizes();
        return sizes.length > 0 ? new Dimensions(sizes[0].getWidth(), sizes[0].getHeight()) : new Dimensions(640, 480);
    }

    Size[] yuvSizes() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        // A missing map or format gives an empty array, never null.
        return sizes == null ? new Size[0] : sizes;
    }

    @Override
    public int getFrameFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public List<Dimensions> getSupportedSizes() {
        List<Dimensions> out = new ArrayList<>();
        for (Size s : yuvSizes()) out.add(new Dimensions(s.getWidth(), s.getHeight()));
        return out;
    }
}
