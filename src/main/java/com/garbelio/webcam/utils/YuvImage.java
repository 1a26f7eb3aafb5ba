/*
 * Loads the native library and declares native calls that take a YUV frame's size and decimation.
 */
package com.garbelio.webcam.utils;

public class YuvImage {
    static {
        NativeLoader.load();
    }

    public static native void MakeBuffer(int w, int h, int decimation);
    public static native byte[] Compress(byte[] yuv, int w, int h, int decimation);
}
