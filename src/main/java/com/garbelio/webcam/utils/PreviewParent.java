package com.garbelio.webcam.utils;

/**
 * The screen that shows the server's video preview in its overlay.
 */
public interface PreviewParent {
    /**
     * Asks the screen to draw its preview overlay again.
     */
    void refreshPreview();
}
