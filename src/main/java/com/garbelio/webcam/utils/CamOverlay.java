/*
 * Draws a video-sized RGB_565 bitmap over the camera view, rotated to match the current display
 * rotation and scaled to a target width. prepareBitmap reads the video size from Interop,
 * allocates the bitmap and a byte buffer big enough for it, and rebuilds the drawing matrix.
 * onDraw paints the bitmap while holding a lock on the bitmap object, so any code that fills it
 * can synchronize on the same object. setMode switches the view between hidden, with all buffers
 * dropped, and visible.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;

import com.garbelio.webcam.Interop;

import java.nio.ByteBuffer;

public class CamOverlay extends View {

    public ByteBuffer byteBuffer;
    public Bitmap bitmap;
    public byte[] buffer;

    public int mode; //0=disabled
    public int videoWidth, videoHeight;
    public int targetWidth;
    public Matrix matrix = new Matrix();

    public CamOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void prepareBitmap() {
        videoWidth = Interop.getVideoWidth();
        videoHeight = Interop.getVideoHeight();

        // A zero width means the video size is not known yet, so the bitmap, buffers and matrix
        // keep their previous values.
        if(videoWidth ==0) return; //not ready

        int rotation = Interop.getCurrentRotation();

        bitmap = Bitmap.createBitmap(videoWidth,videoHeight, Bitmap.Config.RGB_565);
        // Two bytes per pixel matches RGB_565, for example 640x480 gives 614400 bytes.
        buffer = new byte[videoWidth* videoHeight *2];
        byteBuffer = ByteBuffer.wrap(buffer);

        matrix.reset();

        if( rotation== Surface.ROTATION_90 || rotation== Surface.ROTATION_270 ) {
            if( rotation== Surface.ROTATION_90)
            {
                matrix.postRotate(-90f);
                // Rotating by -90 degrees maps x in 0..videoWidth to y in -videoWidth..0, so
                // shifting down by videoWidth brings the image back on screen.
                matrix.postTranslate(0,videoWidth);
            }
            else
            {
                matrix.postRotate(90f);
                // Rotating by 90 degrees maps y in 0..videoHeight to x in -videoHeight..0, so
                // shifting right by videoHeight brings the image back on screen.
                matrix.postTranslate(videoHeight,0);
            }
        }

        // The scale is applied after the rotation, for example targetWidth 1080 over videoWidth
        // 720 gives 1.5.
        float scale = (float)targetWidth/videoWidth;
        matrix.postScale(scale, scale);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mode ==0) return; //not ready

        if(bitmap ==null)
        {
            return;
        }

        synchronized(bitmap) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Mode 0 releases the bitmap and buffers, so prepareBitmap must run again before anything
        // can be drawn.
        if(mode ==0)
        {
            setVisibility(View.GONE);
            bitmap = null;
            byteBuffer = null;
            buffer = null;
        }
        else
            setVisibility(View.VISIBLE);
    }

    public CamOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
