/*
 * Reports a typed value change for a camera control mode; apply takes no arguments.
 */
package com.garbelio.webcam;

public interface ModeChangeListener<T> {
    void apply();

    boolean onModeChanged(T value, CameraControl.Mode mode);
}
