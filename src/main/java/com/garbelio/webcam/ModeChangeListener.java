package com.garbelio.webcam;

/**
 * Listener told when it is ready and of each value change together with its mode.
 */
public interface ModeChangeListener<T> {
    void onReady();

    boolean onChange(T value, CameraOptions.Mode mode);
}
