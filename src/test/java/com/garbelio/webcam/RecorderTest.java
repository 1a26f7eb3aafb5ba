package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.preference.ListPreference;

import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    static void addEncoder(String name, MediaFormat format, MediaCodecInfo.CodecProfileLevel[] levels,
                           int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setProfileLevels(levels)
                        .setColorFormats(colorFormats).build())
                .build());
    }

    /** Picks MP4 (entry 1) in the format list of the recording page opened with the streaming format. */
    static ListPreference pickMp4() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        PrefStore.setInt(PrefStore.IntKey.VideoFormat, 4);
        RecorderConfiguration page = SettingsPages2Test.open(R.string.recorder_configuration);
        ListPreference format = (ListPreference) SettingsPages2Test.find(page, R.string.video_format);
        format.callChangeListener("1");
        return format;
    }

    @Test
    public void mp4IsRefusedWithoutEncoders() {
        ListPreference format = pickMp4();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, PrefStore.getInt(PrefStore.IntKey.VideoFormat));
        assertEquals(0, format.findIndexOfValue(format.getValue()));
    }

    @Test
    public void mp4IsTakenWithH264AndAacEncoders() {
        MediaCodecInfo.CodecProfileLevel avc = new MediaCodecInfo.CodecProfileLevel();
        avc.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        avc.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        addEncoder("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720),
                new MediaCodecInfo.CodecProfileLevel[] { avc }, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                new MediaCodecInfo.CodecProfileLevel[0]);
        ListPreference format = pickMp4();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, PrefStore.getInt(PrefStore.IntKey.VideoFormat));
        assertEquals(1, format.findIndexOfValue(format.getValue()));
    }
}
