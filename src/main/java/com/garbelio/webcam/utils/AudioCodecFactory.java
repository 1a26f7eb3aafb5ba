package com.garbelio.webcam.utils;

import android.media.MediaCodecList;
import android.media.MediaFormat;

import endpoints.Recorder;

/**
 * Makes the AAC encoder (LC, the encoders' default profile) of the recorded and streamed sound:
 * mono at the microphone's rate (endpoints.Recorder) and the AacBitrate setting.
 */
public final class AudioCodecFactory {
    private AudioCodecFactory() {
    }

    /** startUs: the time (microseconds) the stream's timestamps count from; nothing is encoded here. */
    public static AudioCodec create(long startUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Recorder.SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, PrefStore.getInt(PrefStore.IntKey.AacBitrate));
        // The name is null when no regular encoder takes this format.
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        return new AudioCodec(VideoCodec.openEncoder(name, format));
    }
}
