package com.garbelio.webcam;

import android.view.WindowManager;

/**
 * Window layout parameters for the background video overlay; width, height and window type pass
 * straight to the platform constructor.
 */
public class OverlayManager$BgVideoLayoutParams extends WindowManager.LayoutParams {
    public OverlayManager$BgVideoLayoutParams(int w, int h, int type) {
        super(w, h, type);
    }
}
