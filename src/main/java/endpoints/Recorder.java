package endpoints;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.Interop;
import com.garbelio.webcam.utils.PrefStore;

import kinds.EndpointKind;

/**
 * The microphone: while audio is on (AudioMode 0 or 2) and recording is allowed, captureThread
 * reads 16-bit mono PCM and hands it to the server.
 */
public final class Recorder extends Endpoint {
    public static final int SAMPLE_RATE = 44100;
    public final Object lock = new Object();
    public AudioRecord capture;
    public Thread captureThread;

    public Recorder() {
        super(EndpointKind.Audio.ordinal());
    }

    public void start() {
        // AudioMode 1 is the only mode that skips capture.
        if (PrefStore.getInt(PrefStore.IntKey.AudioMode) == 1) return;
        if (ContextCompat.checkSelfPermission(AppContextHolder.context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        synchronized (lock) {
            // Never below 4096 bytes. This also covers the negative error codes getMinBufferSize
            // returns on failure.
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 4096);
            try {
                capture = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                // startRecording throws IllegalStateException when the AudioRecord did not
                // initialize. capture is then left null and no thread starts.
                capture.startRecording();
            } catch (RuntimeException e) {
                android.util.Log.e("Recorder", "no microphone", e);
                capture = null;
                return;
            }
            // The thread holds its own reference, so later changes to capture don't affect it.
            final AudioRecord record = capture;
            // One buffer is reused for every read, so Interop.audioData gets n valid bytes that
            // the next read overwrites.
            final byte[] pcm = new byte[size];
            captureThread = new Thread("Recorder") {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        int n = record.read(pcm, 0, pcm.length);
                        // A negative count is an error code and ends the thread.
                        if (n < 0) break;
                        Interop.audioData(pcm, n);
                    }
                }
            };
            captureThread.start();
        }
    }
}
