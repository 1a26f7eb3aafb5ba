package com.garbelio.webcam.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import androidx.navigation.AppLog;

import com.garbelio.webcam.CameraControl;
import com.garbelio.webcam.CameraThread;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import options.Column;
import options.OptionTable;

/**
 * The open camera's settings: the current value of each mode and the values it accepts. As a
 * table (createSettingsActions) each row is name, mode, its choices (a table of valueColumn) and
 * the current value.
 */
public class CameraSettings {
    public static final Column<String> nameColumn = AppLog.stringColumn();
    public static final Column<CameraControl.Mode> modeColumn = new Column<>(CameraControl.Mode.class);
    public static final Column<OptionTable> valuesColumn = new Column<>(OptionTable.class);
    public static final Column<String> valueColumn = AppLog.stringColumn();

    /**
     * EnumMap iterates in the enum's declaration order, so createSettingsActions lists modes in
     * that order.
     */
    public final Map<CameraControl.Mode, String> values = new EnumMap<>(CameraControl.Mode.class);
    public final Map<CameraControl.Mode, List<String>> choices = new EnumMap<>(CameraControl.Mode.class);
    public Object owner;
    /** What the state listener asked for when the camera opened (null: nothing). */
    public CameraThread.Options overrides;
    public final Focus focus = new Focus();
    /** The server's recording, one for all camera opens (ServerEndpoint.recordingChanged sets it). */
    public static final RecordState recordState = new RecordState();

    public static final class Focus {
        public boolean inProgress;
    }

    public static final class RecordState {
        public boolean active;
    }

    /** Reads every mode the camera knows from its parameters. */
    public void read(Camera.Parameters p) {
        for (CameraControl.Mode mode : CameraControl.Mode.values()) {
            // Modes with no key, or that this camera does not report, stay out of both values and
            // choices.
            if (mode.key == null || p.get(mode.key) == null) continue;
            values.put(mode, p.get(mode.key));
            // Camera1 lists the accepted values under "<key>-values", comma-separated, e.g.
            // "auto,macro".
            String list = p.get(mode.key + "-values");
            List<String> options = new ArrayList<>();
            if (list != null) for (String v : list.split(",")) options.add(v);
            // exposure is given as a range of steps
            if (mode == CameraControl.Mode.ExposureCompensation && list == null)
                for (int v = p.getMinExposureCompensation(); v <= p.getMaxExposureCompensation(); v++) options.add(String.valueOf(v));
            // A mode with no list and no exposure range gets an empty choice list.
            choices.put(mode, options);
        }
    }

    public String getValue(Context context, CameraControl.Mode mode) {
        return values.get(mode);
    }

    public OptionTable createSettingsActions(Context rolling) {
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<CameraControl.Mode, List<String>> e : choices.entrySet()) {
            // Each mode adds four cells in the order of the columns passed below; changing one
            // order means changing the other.
            List<Object> cells = new ArrayList<>(e.getValue());
            rows.add(e.getKey().key);
            rows.add(e.getKey());
            rows.add(OptionTable.create(rolling, cells.toArray(), new Column[] { valueColumn }));
            // Null when the mode has choices but no current value.
            rows.add(values.get(e.getKey()));
        }
        return OptionTable.create(rolling, rows.toArray(), new Column[] { nameColumn, modeColumn, valuesColumn, valueColumn });
    }

    public void set(CameraControl.Mode mode, String value) {
        // Stored as given; the value is not checked against choices.
        values.put(mode, value);
    }

    /** Reads the opened camera's values and choices; the backends (Camera1/2Parameters) know how. */
    public void initialize() {
    }

    /** Hands the values to the camera; the backends know how. */
    public void apply(CameraController camera) {
    }

    /** The configured video size (0x0 when not set). */
    public Dimensions getVideoSize() {
        return PrefStore.getResolution(PrefStore.CameraMode.Video);
    }

    public Dimensions getPhotoSize() {
        return PrefStore.getResolution(PrefStore.CameraMode.Photo);
    }

    /** Frames per second times 1000. */
    public int getFps() {
        return PrefStore.getInt(PrefStore.IntKey.Fps);
    }

    /** The video sizes the camera can give. */
    public List<Dimensions> getSupportedSizes() {
        return new ArrayList<>();
    }

    /** The photo sizes the camera can take (none where photos come at the video size). */
    public List<Dimensions> getSupportedPhotoSizes() {
        return new ArrayList<>();
    }

    /** The preview frames' ImageFormat. */
    public int getFrameFormat() {
        return ImageFormat.YV12;
    }
}
