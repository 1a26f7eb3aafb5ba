/*
 * Sets up an OpenGL surface that uses ES 3 when the device reports it and ES 2 otherwise, draws
 * through a TextureRenderer only on request, and exposes a texture id plus listener fields.
 */
package com.garbelio.webcam;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class TextureGLSurfaceView extends GLSurfaceView implements TextureSource {
    public final TextureRenderer renderer;
    public boolean enabled = false;
    public boolean isGles3 = false;
    /**
     * getTextureId returns -1 until something assigns an id.
     */
    public int textureId = -1;

    public TextureGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 means 3.0; a
        // null configuration falls back to ES 2.
        if (configurationInfo != null && configurationInfo.reqGlEsVersion >= 0x30000) {
            // GLSurfaceView requires the client version before setRenderer.
            setEGLContextClientVersion(3);
            isGles3 = true;
        } else {
            setEGLContextClientVersion(2);
        }

        renderer = new TextureRenderer(this);
        setRenderer(renderer);
        // Frames are drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        getHolder().addCallback(new SurfaceHolderCallback(this));
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public void setSurfaceTextureListener(TextureListener listener) {
        this.surfaceTextureListener = listener;
    }

    public TextureListener surfaceTextureListener;

    public FrameListener frameListener;
}
