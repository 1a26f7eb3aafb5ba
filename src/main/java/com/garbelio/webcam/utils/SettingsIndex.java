package com.garbelio.webcam.utils;

import com.garbelio.webcam.CameraControl;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera settings a script can name (IpWebcam.setConfigurationParameter): the setting's key
 * ("focus-mode", "zoom"...) gives its id, the id its mode.
 */
public final class SettingsIndex {
    public static final Map<String, Integer> idsByKey = new HashMap<>();
    public static final Map<Integer, CameraControl.Mode> paramsById = new HashMap<>();

    static {
        // A mode without a key can't be named by scripts. The ordinal is the id, so reordering
        // Mode changes the ids.
        for (CameraControl.Mode mode : CameraControl.Mode.values()) {
            if (mode.key == null) continue;
            // When two modes share a key, the later one wins.
            idsByKey.put(mode.key, mode.ordinal());
            paramsById.put(mode.ordinal(), mode);
        }
    }

    private SettingsIndex() {
    }
}
