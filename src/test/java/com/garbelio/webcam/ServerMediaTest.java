package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.MediaIndexer;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.SensorStandIn;
import com.garbelio.webcam.utils.WavPlayer;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import endpoints.StorageEndpoint;

/** The server's recording, motion and sound detection and audio, through the server screen and a script. */
@RunWith(RobolectricTestRunner.class)
public class ServerMediaTest {
    /**
     * Reuses the script test's setup and server; its stop runs after each test here.
     */
    final ScriptsTest scripts = new ScriptsTest();

    @After
    public void stop() {
        scripts.stop();
    }

    /** Opens the server screen with the script, and lets the camera preview. */
    void startWith(String pluginJs) throws Exception {
        scripts.startWith(pluginJs, "", "");
        // The preview surface must be shown before the camera delivers frames.
        AppHost.showSurfaces(Rolling.preview.getSurfaceView());
        // 300 ms of camera frames before the test goes on.
        CameraTest.idle(300);
    }

    /** A script path that runs the screen action named in its query, as the script's uiAction. */
    static final String ACTIONS = "ipwebcam.handlePath('/act', function(res) { res.writeResponse('' + ipwebcam.uiAction(res.requestQuery)); });\n";

    void action(String name) throws Exception {
        assertTrue(scripts.server.get("/act?" + name, null)[1].endsWith("\ntrue\n"));
        shadowOf(Looper.getMainLooper()).idle(); // the action runs on the screen's thread
    }

    @Test
    public void recordActionThenStopLeavesAPlayableMp4InTheRecordingsFolder() throws Exception {
        startWith(ACTIONS);
        action("record_video");
        // The change in frameIndex over the recording is the number of frames the recorder was
        // sent.
        long first = CameraThread.frameIndex;
        CameraTest.idle(500);
        action("record_video_stop");
        long sent = CameraThread.frameIndex - first;
        assertTrue(sent >= 4);
        StorageEndpoint storage = scripts.server.rolling.server.storage;
        JSONArray files = storage.listFiles();
        File mp4 = null;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            // listFiles gives each file's folder relative to root and its name; with several MP4
            // files the last one listed is taken.
            if (f.getString("name").endsWith(".mp4")) mp4 = new File(storage.root, f.getString("path") + "/" + f.getString("name"));
        }
        assertNotNull(String.valueOf(files), mp4);
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        assertEquals(640, grab.getMediaInfo().getDim().getWidth());
        assertEquals(480, grab.getMediaInfo().getDim().getHeight());
        // Both the track's frame count and the decoded frames must equal the frames sent, so none
        // is dropped or added.
        assertEquals(sent, grab.getVideoTrack().getMeta().getTotalFrames());
        int decoded = 0;
        for (Picture p; (p = grab.getNativeFrame()) != null; ) decoded++;
        assertEquals(sent, decoded);
    }

    @Test
    public void recordingIsCutIntoFilesOfTheChunkLengthInMinutes() throws Exception {
        // Chunk length of 1 minute.
        SettingsPagesTest.enter(SettingsPages2Test.find(SettingsPages2Test.open(R.string.recorder_configuration),
                R.string.chunk_size), "1");
        startWith(ACTIONS);
        action("record_video");
        long first = CameraThread.frameIndex;
        CameraTest.idle(2000);
        long sent = CameraThread.frameIndex - first;
        // With the 2 s before, about 61 s pass, over the 1-minute chunk, so the next frames go
        // into a second file.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59)); // the camera's next frames come a minute on
        CameraTest.idle(500);
        action("record_video_stop");
        StorageEndpoint storage = scripts.server.rolling.server.storage;
        JSONArray files = storage.listFiles();
        // Sorted by name; the first chunk must hold exactly the frames sent before the clock jump.
        java.util.TreeMap<String, File> mp4s = new java.util.TreeMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (f.getString("name").endsWith(".mp4")) mp4s.put(f.getString("name"), new File(storage.root, f.getString("path") + "/" + f.getString("name")));
        }
        assertEquals(String.valueOf(files), 2, mp4s.size());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4s.firstEntry().getValue()));
        assertEquals(sent, grab.getVideoTrack().getMeta().getTotalFrames());
    }

    @Test
    public void scriptsPhotoWithAutofocusIsSavedAsJpegInTheFolderPickedForRecordings() throws Exception {
        RecorderConfiguration page = SettingsPages2Test.open(R.string.recorder_configuration);
        Intent picker = SettingsPages2Test.start(page, R.string.saved_video_location);
        // The picked tree primary:DCIM/Cam maps to DCIM/Cam on external storage; photos go into
        // its "photo" folder.
        shadowOf(page.requireActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCam")));
        startWith(ACTIONS);
        action("take_photo_af");
        CameraTest.idle(300);
        File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Cam/photo").listFiles();
        assertNotNull(photos);
        assertEquals(1, photos.length);
        // A JPEG file starts with the byte 0xFF.
        assertEquals((byte) 0xff, java.nio.file.Files.readAllBytes(photos[0].toPath())[0]);
    }

    /** A script that keeps what its handler of event hears, and serves it at /seen. */
    static String hearing(String event) {
        return "var seen = [];\n"
                + "ipwebcam.on('" + event + "', function(on) { seen.push('" + event + " ' + on); });\n"
                + "ipwebcam.handlePath('/seen', function(res) { res.writeResponse(seen.join(',')); });\n";
    }

    String seen() throws Exception {
        String body = scripts.server.get("/seen", null)[1];
        // The body starts after the first blank line; it keeps the trailing "\n" that get adds.
        return body.substring(body.indexOf("\n\n") + 2);
    }

    @Test
    public void changedFramesRaiseTheMotionAlertThatAScriptHears() throws Exception {
        SensorStandIn.colour = Color.GRAY;
        startWith(hearing("motion"));
        PrefStore.setBool(PrefStore.BoolKey.MotionDetect, true);
        // Alert ends after 1 s without change, so 1200 ms of still frames ends it.
        PrefStore.setInt(PrefStore.IntKey.MotionExpirationSeconds, 1);
        CameraTest.idle(300); // equal frames
        // Nothing heard while frames stay equal.
        assertEquals("", seen());
        SensorStandIn.colour = Color.WHITE;
        CameraTest.idle(100);
        assertEquals("motion true\n", seen());
        CameraTest.idle(1200); // still again for longer than the expiration
        assertEquals("motion true,motion false\n", seen());
    }

    /** The microphone's PCM: 16-bit samples of this amplitude, a block each 10 ms. */
    static volatile int amplitude;

    /** Opens the server screen with the script, the microphone allowed and giving PCM of amplitude. */
    void startHearing(String pluginJs) throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 10 ms per read paces the source like a microphone.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Interrupted, it gives no bytes, so the reading thread can end.
                    return 0;
                }
                // 16-bit little-endian samples alternating +amplitude and -amplitude by array
                // index: 1000 is E8 03, then -1000 is 18 FC; an odd last byte is left alone.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    int sample = i % 4 == 0 ? amplitude : -amplitude;
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Quiet by default; tests raise it when they want sound.
        amplitude = 20;
        startWith(pluginJs);
    }

    @Test
    public void loudPcmRaisesTheSoundAlertAndQuietDoesNot() throws Exception {
        startHearing(hearing("sound"));
        PrefStore.setBool(PrefStore.BoolKey.AdetDetect, true);
        // 300 ms of quiet PCM must raise nothing.
        Thread.sleep(300);
        assertEquals("", seen());
        amplitude = 8000;
        String heard = seen();
        // Loud PCM may take a while to reach the script: up to 50 tries 100 ms apart, about 5 s.
        for (int i = 0; i < 50 && heard.isEmpty(); i++) {
            Thread.sleep(100);
            heard = seen();
        }
        assertEquals("sound true\n", heard);
    }

    @Test
    public void audioWavStreamsTheMicrophonesPcmToACountedClient() throws Exception {
        startHearing("");
        amplitude = 1000;
        // A raw socket because this stream doesn't end, and get reads until the server closes.
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), scripts.server.port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET /audio.wav HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.readUnsignedByte());
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200 OK"));
            // The 44-byte WAV header plus two 16-bit samples.
            byte[] wav = new byte[48];
            in.readFully(wav);
            ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            String text = new String(wav, StandardCharsets.ISO_8859_1);
            assertEquals("RIFF", text.substring(0, 4));
            assertEquals("WAVEfmt ", text.substring(8, 16));
            // Offsets 22, 24 and 34 hold channels, sample rate and bits per sample; 44 is the
            // first sample.
            assertEquals(1, b.getShort(22)); // mono
            assertEquals(44100, b.getInt(24));
            assertEquals(16, b.getShort(34));
            assertEquals("data", text.substring(36, 40));
            // abs because the sign depends on where the block starts in the source's array.
            assertEquals(1000, Math.abs(b.getShort(44)));
            assertEquals(1000, Math.abs(b.getShort(46)));
            TextView counts = scripts.server.rolling.findViewById(R.id.connectionsTV);
            // $VC counts video clients and $AC audio clients: this one counts as audio.
            String expected = scripts.server.rolling.getString(R.string.conn_template).replace("$VC", "0").replace("$AC", "1");
            for (int i = 0; i < 60 && !expected.contentEquals(counts.getText()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(expected, counts.getText().toString());
        }
    }

    @Test
    public void mediaSyncSkipsAFolderThatCannotBeListed() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        File dir = java.nio.file.Files.createTempDirectory("media").toFile();
        final File clip = new File(dir, "clip.mp4");
        ScriptsTest.write(clip, "clip");
        // a folder that cannot be read lists as null
        final File locked = new File(dir, "locked") {
            @Override
            public boolean isDirectory() {
                return true;
            }

            @Override
            public File[] listFiles() {
                return null;
            }
        };
        MediaIndexer indexer = new MediaIndexer();
        // The root lists the locked folder before the clip, so the sync must go on past the null
        // listing to index the clip.
        indexer.root = new File(dir.getPath()) {
            @Override
            public File[] listFiles() {
                return new File[] { locked, clip };
            }
        };
        indexer.syncMediaIndex();
        assertTrue(indexer.entries.containsKey(clip.getAbsolutePath()));
    }

    @Test
    public void wavWithA24BitHeaderIsRefused() {
        ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        // 24-bit mono at 8000 Hz: byte rate 24000 = 8000 x 3, block 3 bytes; only the bit depth
        // makes it one WavPlayer refuses.
        b.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(40).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(24000).putShort((short) 3)
                .putShort((short) 24).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(4);
        byte[] wav = b.array();
        assertThrows(WavPlayer.WavFormatException.class, () -> new WavPlayer().writePcm(wav, 0, wav.length));
    }
}
