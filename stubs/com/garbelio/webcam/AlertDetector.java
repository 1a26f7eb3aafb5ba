package com.garbelio.webcam;

/*
 * Part of the STAND-IN for the native server (see Interop): motion and sound detection. While
 * MotionDetect is on, each frame's luma is compared with the previous frame's in blocks of
 * MacroPixelSize; while AdetDetect is on, each PCM block's loudness (RMS) is taken. Both levels
 * are on the settings' scale, 0 to 10000 (the mean change of the blocks, the RMS, as parts of the
 * full range). A level over MotionAmount or AdetAmount calls onMotionAlert(1) or onAudioAlert(1)
 * on the registered callbacks; MotionExpirationSeconds without one calls it with 0. With
 * MotionRecordVideo or AdetRecordVideo an alert starts a recording, which stops when it ends.
 */

import com.garbelio.webcam.utils.PrefStore;

import bridge.NativeCallbacks;
import endpoints.Recorder;

final class AlertDetector {
    static final AlertDetector motion = new AlertDetector(PrefStore.BoolKey.MotionDetect, PrefStore.IntKey.MotionAmount,
            PrefStore.BoolKey.MotionRecordVideo);
    static final AlertDetector sound = new AlertDetector(PrefStore.BoolKey.AdetDetect, PrefStore.IntKey.AdetAmount,
            PrefStore.BoolKey.AdetRecordVideo);

    final PrefStore.BoolKey detectKey, recordKey;
    final PrefStore.IntKey amountKey;
    boolean on, recording;
    long lastOverMs;
    /** The previous frame's block means. */
    int[] reference;
    /** PCM samples heard: the sound's clock. */
    long samples;

    AlertDetector(PrefStore.BoolKey detectKey, PrefStore.IntKey amountKey, PrefStore.BoolKey recordKey) {
        this.detectKey = detectKey;
        this.amountKey = amountKey;
        this.recordKey = recordKey;
    }

    /** A new run of the server: no alert, nothing to compare with. */
    synchronized void reset() {
        on = recording = false;
        reference = null;
    }

    /** An NV21 frame of w x h taken at nowMs. */
    void frame(byte[] nv21, int w, int h, long nowMs) {
        if (PrefStore.getBool(detectKey)) level(change(nv21, w, h), nowMs);
        else synchronized (this) {
            reference = null;
        }
    }

    /** 16-bit mono PCM (little-endian) of len bytes, at Recorder.SAMPLE_RATE. */
    void pcm(byte[] pcm, int len) {
        if (!PrefStore.getBool(detectKey)) return;
        long sum = 0;
        int n = len / 2;
        for (int i = 0; i < 2 * n; i += 2) {
            long sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
            sum += sample * sample;
        }
        long ms;
        synchronized (this) {
            samples += n;
            ms = samples * 1000 / Recorder.SAMPLE_RATE;
        }
        level(n == 0 ? 0 : (int) (Math.sqrt((double) sum / n) * 10000 / 32768), ms);
    }

    /** The mean change of the frame's blocks since the previous frame, 0 to 10000. */
    synchronized int change(byte[] nv21, int w, int h) {
        int size = Math.max(1, PrefStore.getInt(PrefStore.IntKey.MacroPixelSize));
        int bw = w / size, bh = h / size;
        int[] means = new int[bw * bh];
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) {
                int sum = 0;
                for (int row = by * size; row < by * size + size; row++)
                    for (int col = bx * size; col < bx * size + size; col++) sum += nv21[row * w + col] & 0xff;
                means[by * bw + bx] = sum / (size * size);
            }
        int[] previous = reference;
        reference = means;
        if (previous == null || previous.length != means.length || means.length == 0) return 0;
        long diff = 0;
        for (int i = 0; i < means.length; i++) diff += Math.abs(means[i] - previous[i]);
        return (int) (diff * 10000 / (255L * means.length));
    }

    /** The next frame is compared with none (a photo was taken: the camera restarts). */
    synchronized void inhibit() {
        reference = null;
    }

    /** A level over the amount starts or extends the alert; none for the expiration time ends it. */
    synchronized void level(int level, long nowMs) {
        if (level > PrefStore.getInt(amountKey)) {
            lastOverMs = nowMs;
            if (on) return;
            on = true;
            alert(1);
            if (PrefStore.getBool(recordKey) && Interop.recorder == null) {
                recording = true;
                Interop.recordVideoToggle(0);
            }
        } else if (on && nowMs - lastOverMs >= PrefStore.getInt(PrefStore.IntKey.MotionExpirationSeconds) * 1000L) {
            on = false;
            alert(0);
            if (recording) {
                recording = false;
                Interop.recordVideoStop();
            }
        }
    }

    void alert(int on) {
        NativeCallbacks cb = Interop.callbacks();
        if (cb == null) return;
        if (this == motion) cb.onMotionAlert(on);
        else cb.onAudioAlert(on);
    }
}
