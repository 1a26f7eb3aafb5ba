package com.garbelio.webcam;

/**
 * What ServerEndpoint.setSetting can change. Camera modes carry the name of their camera
 * parameter (its choices are "<key>-values"); ZentarixActive is a server switch.
 */
public final class CameraControl {
    /**
     * key is null for modes that are not camera parameters.
     */
    public enum Mode {
        ZentarixActive(null), FlashMode("flash-mode"), FocusMode("focus-mode"), WhiteBalance("whitebalance"),
        SceneMode("scene-mode"), Antibanding("antibanding"), ColorEffect("effect"),
        ExposureCompensation("exposure-compensation"), Zoom("zoom"),
        // a focus run has ended (no camera parameter)
        FocusHoming(null),
        // a recording has started or stopped (no camera parameter)
        VideoRecording(null);

        /**
         * For example, FlashMode's choices are read under "flash-mode-values".
         */
        public final String key;

        Mode(String key) {
            this.key = key;
        }
    }

    private CameraControl() {
    }
}
