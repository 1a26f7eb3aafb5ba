/*
 * Wraps an Android MediaCodec decoder through the older buffer-array API. Callers fetch an input
 * buffer with getInputBuffer, fill it, submit it with queueInput, and then call drainOutput to
 * pull decoded buffers. drainOutput filters each output by presentation time, using rangeStart,
 * rangeEnd and the seeking flag. It passes accepted buffers to the subclass's onOutputBuffer with
 * a shifted timestamp and returns every buffer to the codec. The codec field must be assigned and
 * started elsewhere before these methods run; release stops it and drops it.
 */
package com.garbelio.webcam.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import codec.CodecBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CodecDecoder {
	public boolean endOfStream = false;
	public MediaCodec codec;
	public MediaFormat format;
	public ByteBuffer[] outputBuffers;
	public MediaCodec.BufferInfo bufferInfo;
	public long lastOutputTime = 0;
	public long lastInputTime = 0;
	public CodecBuffer inputBuffer;
	public boolean seeking = false;

	/**
	 * With these defaults the filters stay open: rangeStart -1 admits any pts of 0 or more, and
	 * rangeEnd just below Long.MAX_VALUE admits nearly every pts while seeking.
	 */
	public long rangeEnd = Long.MAX_VALUE - 1;
	public long rangeStart = -1;
	/**
	 * Both offsets are subtracted from pts; startOffset applies only to in-range buffers while
	 * seeking, and timeOffset applies in every other delivered case.
	 */
	public long timeOffset = 0;
	public long startOffset = 0;

	/**
	 * From API 21 this reads the regular-codec list; on older releases it fetches each codec by
	 * index through the static count API.
	 */
	public static MediaCodecInfo[] getCodecInfos2() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			return mediaCodecList.getCodecInfos();
		} else {
			int numCodecs = MediaCodecList.getCodecCount();
			MediaCodecInfo[] mediaCodecInfo = new MediaCodecInfo[numCodecs];
			for (int i = 0; i < numCodecs; i++) {
				mediaCodecInfo[i] = MediaCodecList.getCodecInfoAt(i);
			}
			return mediaCodecInfo;
		}
	}

	/**
	 * Called for each accepted output. The buffer goes back to the codec right after this returns,
	 * so the subclass must copy out what it needs.
	 */
	public abstract void onOutputBuffer(MediaCodec.BufferInfo info, ByteBuffer outputBuffer, long pts);

	public CodecDecoder() {
		bufferInfo = new MediaCodec.BufferInfo();
	}

	public final void refreshOutputBuffers() {
		outputBuffers = codec.getOutputBuffers();
	}

	/**
	 * Loops until dequeue returns a negative index other than the two info codes, for example
	 * try-again-later after timeoutUs. Returns 1 if at least one buffer was dequeued and released,
	 * else 0.
	 */
	public final int drainOutput(final int timeoutUs) {
		int result = 0;
		if (outputBuffers == null) refreshOutputBuffers();

		while (true) {
			final int outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
			if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				refreshOutputBuffers();
				continue;
			}
			if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
			if (outIndex < 0) break;

			final ByteBuffer buffer = outputBuffers[outIndex];
			// Tracks the highest pts seen, including buffers that the filters below drop.
			lastOutputTime = Math.max(bufferInfo.presentationTimeUs, lastOutputTime);
			long pts = bufferInfo.presentationTimeUs;
			// Example while seeking with rangeEnd 5000000 and startOffset 1000000: pts 4000000 is
			// delivered as 3000000. pts 6000000 is dropped unless its flags are nonzero, in which
			// case it is delivered as pts - timeOffset.
			if (seeking) {
				if (pts < rangeEnd) {
					onOutputBuffer(bufferInfo, buffer, pts - startOffset);
				} else if (bufferInfo.flags > 0) {
					onOutputBuffer(bufferInfo, buffer, pts - timeOffset);
				}
			} else if (pts > rangeStart) {
				onOutputBuffer(bufferInfo, buffer, pts - timeOffset);
			}
			// Released without rendering, whether or not it was delivered.
			codec.releaseOutputBuffer(outIndex, false);
			result = 1;
		}

		return result;
	}

	public final CodecBuffer getInputBuffer() {
		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		// A timeout of -1 waits until an input buffer is free. The single CodecBuffer is reused,
		// so each call overwrites the previous index and data.
		int inIndex = codec.dequeueInputBuffer(-1);
		if (inIndex < 0) return null;

		if (inputBuffer == null) inputBuffer = new CodecBuffer();
		inputBuffer.index = inIndex;
		inputBuffer.data = inputBuffers[inIndex].order(ByteOrder.nativeOrder());
		inputBuffer.size = ((ByteBuffer) inputBuffer.data).limit();

		return inputBuffer;
	}

	/**
	 * Submits the buffer from the last getInputBuffer. The span from 0 to the buffer's limit is
	 * queued, so the limit must mark the end of the written bytes. Does nothing if getInputBuffer
	 * has never returned a buffer.
	 */
	public void queueInput(long pts, int flags) {
		if (inputBuffer == null) return;

		((ByteBuffer) inputBuffer.data).rewind();
		lastInputTime = Math.max(pts, lastInputTime);

		codec.queueInputBuffer(inputBuffer.index, 0, ((ByteBuffer) inputBuffer.data).limit(), pts, flags);
	}

	/**
	 * stop runs before release, and codec is then nulled, so a second call does nothing.
	 */
	public void release() {
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
	}
}
