/*
 * Queues copied audio byte chunks and writes them in arrival order to one DataOutputStream on its
 * own thread. addFrame adds to the shared list and wakes the writer; loop takes the oldest chunk,
 * flushing and waiting whenever the list is empty. When writing or flushing fails or the thread is
 * interrupted, run closes the stream and removes this thread from WebServer.soundStreams.
 */
package com.garbelio.webcam;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class AudioThread extends Thread {
    ArrayList<byte[]> frames = new ArrayList<byte[]>();
    public DataOutputStream dos;

    public AudioThread(DataOutputStream dos) {
        this.dos = dos;
        setName("AudioServer");
    }

    public void addFrame(byte[] buffer, int ofs, int len) {
        byte[] f = new byte[len];
        System.arraycopy(buffer, ofs, f, 0, len);

        synchronized (frames) {
            // prevent lags
            while(frames.size() > 30) {
                frames.remove(0);
            }

            int sz = frames.size();
            if(sz != 0) {
                Log.w("IP Webcam", String.valueOf(sz));
            }
            frames.add(f);
            frames.notify();
        }
    }

    void loop() {
        while (!interrupted()) {
            byte[] cur;
            synchronized (frames) {
                while(frames.isEmpty()) {
                    try {
                        // Flushing before waiting sends bytes still buffered in the stream.
                        dos.flush();
                    } catch (IOException e) {
                        // no need to log
                        return;
                    }
                    try {
                        frames.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                cur = frames.remove(0);
            }
            // The write runs outside the lock, so addFrame never waits on the socket.
            try {
                dos.write(cur);
            } catch (IOException e) {
                break;
            }
        }
    }

    void terminate() {
        try {
            dos.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        super.run();
        loop();
        synchronized(WebServer.soundStreams) {
            terminate();
            WebServer.soundStreams.remove(this);
        }
    }
}
