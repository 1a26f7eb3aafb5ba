package com.garbelio.webcam;

/*
 * Part of the STAND-IN for the native server (see Interop): one recording of the frames that
 * Interop.frameData receives, encoded as H.264 into MP4 files by the served pure-Java JCodec, in the
 * recordings folder as <yyyy-MM-dd>/<yyyy-MM-dd_HH-mm-ss>[_n].mp4 (a folder below the root, as the storage
 * endpoint, Rolling.StorageCleanupTask and the thumbnails expect), a new file every VideoChunkLen
 * minutes. The files hold video only: no AAC encoder is served. A circular recording removes its
 * oldest chunks while free space is under VideoFreeSpace, as the clean-up does. Frames are encoded
 * on the recording's own thread, timed by their timestamps; stop waits until the last file is closed.
 */

import android.util.Log;

import com.garbelio.webcam.utils.PrefStore;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import endpoints.StorageEndpoint;

final class VideoRecorder {
    /** Frames waiting for the encoder beyond this are dropped, so a slow encoder can't fill the memory. */
    static final int MAX_PENDING = 50;

    final StorageEndpoint storage;
    final boolean circular;
    final ExecutorService encoder = Executors.newSingleThreadExecutor();
    final AtomicInteger pending = new AtomicInteger();
    /** Closed chunks of a circular recording, oldest first. */
    final ArrayDeque<File> chunks = new ArrayDeque<>();

    // the open file, used on the encoder thread only
    File file;
    SeekableByteChannel channel;
    MP4Muxer muxer;
    MuxerTrack track;
    H264Encoder h264;
    Picture picture;
    ByteBuffer out;
    long chunkStart, frameNo, lastDuration;
    /** The latest frame, added once the next one gives its duration. */
    Packet held;

    VideoRecorder(StorageEndpoint storage, boolean circular) {
        this.storage = storage;
        this.circular = circular;
    }

    /** An NV21 frame of w x h taken at tsMicros. */
    void frame(final byte[] nv21, final int w, final int h, final long tsMicros) {
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet();
            Log.w(Interop.TAG, "encoder behind: frame dropped");
            return;
        }
        encoder.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    encode(nv21, w, h, tsMicros);
                } catch (IOException | RuntimeException e) {
                    Log.e(Interop.TAG, "recording " + file, e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /** Encodes what is queued, then closes the file. */
    void stop() {
        Future<?> closed = encoder.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    close();
                } catch (IOException e) {
                    Log.e(Interop.TAG, "recording " + file, e);
                }
            }
        });
        encoder.shutdown();
        try {
            closed.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.e(Interop.TAG, "recording " + file, e);
        }
    }

    void encode(byte[] nv21, int w, int h, long ts) throws IOException {
        if (muxer != null && (w != picture.getWidth() || h != picture.getHeight()
                || ts - chunkStart >= PrefStore.getInt(PrefStore.IntKey.VideoChunkLen) * 60000000L)) close();
        if (muxer == null) open(w, h, ts);
        // NV21 into JCodec's planes, whose values are stored less 128
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        for (int i = 0; i < w * h; i++) y[i] = (byte) ((nv21[i] & 0xff) - 128);
        for (int i = 0, c = w * h; i < u.length; i++, c += 2) {
            v[i] = (byte) ((nv21[c] & 0xff) - 128);
            u[i] = (byte) ((nv21[c + 1] & 0xff) - 128);
        }
        out.clear();
        VideoEncoder.EncodedFrame encoded = h264.encodeFrame(picture, out);
        long pts = (ts - chunkStart) / 1000;
        addHeld(pts);
        held = Packet.createPacket(NIOUtils.clone(encoded.getData()), pts, 1000, 0, frameNo++,
                encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    /** The held frame goes into the file, lasting until nextPts (ms). */
    void addHeld(long nextPts) throws IOException {
        if (held == null) return;
        held.setDuration(Math.max(1, nextPts - held.pts));
        lastDuration = held.duration;
        track.addFrame(held);
        held = null;
    }

    void open(int w, int h, long ts) throws IOException {
        Date now = new Date();
        File dir = new File(storage.root, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(now);
        file = new File(dir, name + ".mp4");
        for (int i = 2; file.exists(); i++) file = new File(dir, name + "_" + i + ".mp4"); // more in the same second
        channel = NIOUtils.writableChannel(file);
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
        h264 = H264Encoder.createH264Encoder(); // a new one, so that each file starts with a key frame
        picture = Picture.create(w, h, ColorSpace.YUV420J);
        out = ByteBuffer.allocate(w * h * 3);
        chunkStart = ts;
        frameNo = 0;
        lastDuration = 1000000 / Math.max(1, PrefStore.getInt(PrefStore.IntKey.Fps)); // ms, of thousandths of fps
    }

    void close() throws IOException {
        if (muxer == null) return;
        try {
            if (held != null) addHeld(held.pts + lastDuration);
            muxer.finish();
        } finally {
            channel.close();
            muxer = null;
        }
        if (!circular) return;
        chunks.add(file);
        long keep = storage.reserveMb.value() * 1024L * 1024L;
        while (chunks.size() > 1 && storage.getFreeSpace() < keep) {
            String target = chunks.poll().getPath().substring(storage.root.getPath().length());
            storage.removeThumbnail(target);
            try {
                storage.delete(target);
            } catch (FileNotFoundException e) {
                Log.w(Interop.TAG, "gone already: " + target);
            }
        }
    }
}
