package com.garbelio.webcam.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * An H.264 encoder of a given size and bitrate. usable is true when the device has such an encoder
 * and it took the format; the recording and streaming settings create one to see whether the
 * MP4/streaming formats can work, then release it.
 */
public final class VideoCodec {
    public final boolean usable;
    private final MediaCodec codec;

    private VideoCodec(MediaCodec codec) {
        this.codec = codec;
        this.usable = codec != null;
    }

    /** startUs: the time (microseconds) the stream's timestamps count from; nothing is encoded here. */
    public static VideoCodec create(int width, int height, int bitrate, long startUs) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Null when no encoder takes the format. openEncoder then returns null and usable is
        // false.
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        // Android 5.0 finds no encoder for a format that has a frame rate, so it is set after the look-up.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, PrefStore.getInt(PrefStore.IntKey.Fps) / PrefStore.IntKey.Fps.unit);
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        return new VideoCodec(openEncoder(name, format));
    }

    /** The named encoder configured for the format, or null when it can't be had or refuses it. */
    static MediaCodec openEncoder(String name, MediaFormat format) {
        if (name == null) return null;
        MediaCodec codec;
        try {
            codec = MediaCodec.createByCodecName(name);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        try {
            // configure throws when the encoder refuses the format.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (RuntimeException e) {
            // Released so a refused encoder is not kept open.
            codec.release();
            return null;
        }
    }

    public void release() {
        if (codec != null) codec.release();
    }
}
