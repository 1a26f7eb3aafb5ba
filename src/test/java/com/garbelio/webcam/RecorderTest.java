package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import android.os.Looper;

import androidx.preference.ListPreference;

import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import endpoints.StorageEndpoint;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    static void addEncoder(String name, MediaFormat format, MediaCodecInfo.CodecProfileLevel[] levels,
                           int... colorFormats) {
        // Each call adds one encoder to the codec list Robolectric reports for the rest of the
        // test.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setProfileLevels(levels)
                        .setColorFormats(colorFormats).build())
                .build());
    }

    /** Picks MP4 (entry 1) in the format list of the recording page opened with the streaming format. */
    static ListPreference pickMp4() {
        // The application context goes in before the PrefStore write below.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // Starts from the streaming format (4), so each test can tell a refused pick from a taken
        // one.
        PrefStore.setInt(PrefStore.IntKey.VideoFormat, 4);
        RecorderConfiguration page = SettingsPages2Test.open(R.string.recorder_configuration);
        ListPreference format = (ListPreference) SettingsPages2Test.find(page, R.string.video_format);
        SettingsPagesTest.choose(format, 1);
        return format;
    }

    @Test
    public void mp4IsRefusedWithoutEncoders() {
        // No encoder is registered, so MP4 is refused: a dialog shows, the stored format stays 4
        // and the list stays on entry 0.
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
        // MP4 needs both an H.264 video encoder and an AAC audio encoder; without either the pick
        // is refused as above.
        addEncoder("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720),
                new MediaCodecInfo.CodecProfileLevel[] { avc }, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                new MediaCodecInfo.CodecProfileLevel[0]);
        ListPreference format = pickMp4();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored value for MP4 is 0 although it is entry 1 of the list.
        assertEquals(0, PrefStore.getInt(PrefStore.IntKey.VideoFormat));
        assertEquals(1, format.findIndexOfValue(format.getValue()));
    }

    /**
     * Glide takes video frames from MediaMetadataRetriever, which decodes nothing under Robolectric,
     * so the recording here is a photo (the task rebuilds the jpg photos' thumbnails as well).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rebuildWritesThumbnailsForTheRecordings() throws Exception {
        RecorderConfiguration page = SettingsPages2Test.open(R.string.recorder_configuration);
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        // 640x480, so the expected thumbnail of 320x240 is half each side.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // all of them images, so that only the picking rule (folder, extension) can leave one out
        for (String name : new String[] { "photo/shot.jpg", "scripts/x.jpg", "notes.txt" }) {
            File f = new File(root, name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        StorageEndpoint storage = new StorageEndpoint(root);
        SQLiteDatabase db = storage.openThumbDb(true);
        // A row already there with old dates; afterwards it must have no first_missing and today's
        // last_seen, so the task updates rows it finds instead of leaving them.
        db.execSQL("INSERT INTO thumbs VALUES ('/photo/shot.jpg', '2020-01-01', '2020-01-05');");
        // Closed before the task opens the same database.
        db.close();
        // The task finds the storage through this registration; the finally below removes it so
        // later tests don't see it.
        Interop.registerEndpoint(storage);
        try {
            SettingsPages2Test.find(page, R.string.rebuild_thumbnails).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // Up to 100 rounds of 100 ms, about 10 s, for the progress dialog to close; idling the
            // main looper runs what the task posts back.
            for (int i = 0; i < 100 && progress.isShowing(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            Interop.unregisterEndpoint(storage);
        }
        List<String> rows = new ArrayList<>();
        db = storage.openThumbDb(false);
        // DATE('now', 'start of day') is today's date in SQLite's UTC.
        try (Cursor c = db.rawQuery("SELECT path FROM thumbs WHERE first_missing ISNULL "
                + "AND last_seen = DATE('now', 'start of day')", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        db.close();
        assertEquals(Arrays.asList("/photo/shot.jpg"), rows);
        // The thumbnail is the recording's path under .thumbs with ".jpg" added: photo/shot.jpg
        // gives .thumbs/photo/shot.jpg.jpg.
        byte[] jpeg = Files.readAllBytes(new File(root, ".thumbs/photo/shot.jpg.jpg").toPath());
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, thumb.getWidth());
        assertEquals(240, thumb.getHeight());
    }
}
