package endpoints;

import android.view.SurfaceHolder;

/**
 * Takes the surface the camera preview is drawn on (the screen's or the background overlay's).
 */
public interface Streamer {
    /**
     * Each call replaces the surface given before.
     */
    void setPreviewHolder(SurfaceHolder holder);
}
