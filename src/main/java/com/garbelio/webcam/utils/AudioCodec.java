package com.garbelio.webcam.utils;

import android.media.MediaCodec;

/**
 * An AAC encoder made by AudioCodecFactory; usable is true when the device has one and it took
 * the format.
 */
public final class AudioCodec {
    public final boolean usable;
    private final MediaCodec codec;

    AudioCodec(MediaCodec codec) {
        this.codec = codec;
        this.usable = codec != null;
    }

    public void release() {
        // There is nothing to release when no encoder was found or it refused the format.
        if (codec != null) codec.release();
    }
}
