/*
 * Streams audio by feeding raw samples to a native encoder and writing the encoded bytes to the
 * output stream. writeData() feeds samples under the shared lock and notifies. pumpFrames() reads
 * encoded chunks, waits on the lock when none are ready, then writes and flushes each chunk.
 */
package com.garbelio.webcam;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

import com.garbelio.webcam.utils.NativeLoader;

public class OggThread extends StreamThread {

    /**
     * Handle from init(); every native call uses it, and shutdown() releases it.
     */
    int nativeHandle;

    static {
        NativeLoader.load();
    }

    public OggThread(DataOutputStream output) {
        super(output);
        setName("OggAudio");
        nativeHandle = init();
    }

    public static native byte[] read(int handle);
    public static native int feed(int handle, byte[] data, int offset, int len);
    public static native int init();
    public static native void close(int handle);
    public static void touch() {}

    @Override
    final void pumpFrames() {
        while (!interrupted()) {
            byte[] data = read(nativeHandle);
            synchronized (lock) {
                if (data == null) {
                    // Reading again under the lock catches data fed between the first read and
                    // taking the lock, so the wait doesn't miss it.
                    data = read(nativeHandle);
                    if (data == null) {
                        // Wait until writeData() has fed more audio to the encoder
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }

                        data = read(nativeHandle);
                        if (data == null) {
                            Log.e("IP Webcam", "Bad data from native code");
                            // If a wakeup still yields nothing, the loop restarts and re-checks
                            // for interruption.
                            continue;
                        }
                    }
                }
            }
            try {
                stream.write(data);
                stream.flush();
            } catch (IOException e) {
                break;
            }
        }
    }

    @Override
    public final void writeData(byte[] audiodata, int offs, int len) {
        synchronized (lock) {
            // A short count means the encoder accepted fewer bytes than were offered, but the pump
            // is still woken.
            if (feed(nativeHandle, audiodata, offs, len) != len)
                Log.w("IP Webcam", "Buffer overrun");
            lock.notify();
        }
    }

    @Override
    final void shutdown() {
        super.shutdown();
        close(nativeHandle);
    }
}
