package com.garbelio.webcam.utils;

import android.app.Activity;
import android.widget.Toast;

import androidx.navigation.AppLog;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;

/**
 * Small helpers shared by the screens: titles, short messages, log lines and hex digits.
 */
public final class ActivityHelper {
    /** Lowercase, as HTTP Digest answers need. */
    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /** The camera's settings table, as the custom interface editor last read it. */
    public static options.OptionTable cameraSettings;

    private ActivityHelper() {
    }

    /** Shows "<app name>: <page title>" as the activity's title. */
    public static void applyTitle(Activity activity, int title) {
        activity.setTitle(activity.getString(R.string.app_name) + ": " + activity.getString(title));
    }

    public static void showMessage(String message) {
        Toast.makeText(AppContextHolder.context, message, Toast.LENGTH_LONG).show();
    }

    public static void log(String... parts) {
        AppLog.debug(parts);
    }

    /**
     * A Camera1 preview frame (YV12, laid out as Camera1Controller.getFrameBufferSize says: Y, then
     * V, then U, strides rounded up to 16) goes to the server as its planes.
     */
    public static void deliverFrame(int width, int height, byte[] frame) {
        // Missing or short frames are dropped, so the slices below never run past the array.
        if (frame == null || frame.length < Camera1Controller.getFrameBufferSize(width, height)) return;
        // Strides round up to a multiple of 16. Width 100 gives yStride 112 and cStride
        // (56+15)/16*16 = 64.
        int yStride = (width + 15) / 16 * 16;
        int cStride = (yStride / 2 + 15) / 16 * 16;
        // Chroma planes are half height. At 100x60, ySize = 112*60 = 6720 and cSize = 64*30 =
        // 1920.
        int ySize = yStride * height, cSize = cStride * height / 2;
        java.nio.ByteBuffer y = java.nio.ByteBuffer.wrap(frame, 0, ySize).slice();
        java.nio.ByteBuffer v = java.nio.ByteBuffer.wrap(frame, ySize, cSize).slice();
        // YV12 stores V before U, so U starts after both the Y and V planes.
        java.nio.ByteBuffer u = java.nio.ByteBuffer.wrap(frame, ySize + cSize, cSize).slice();
        // A pixel stride of 1 means the chroma planes are planar, not interleaved. The timestamp
        // is in microseconds.
        com.garbelio.webcam.Interop.frameData(width, height, y, yStride, u, cStride, 1, v, cStride, 1,
                android.os.SystemClock.elapsedRealtimeNanos() / 1000L);
    }
}
