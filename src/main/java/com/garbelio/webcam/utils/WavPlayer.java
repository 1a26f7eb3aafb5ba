/*
 * Plays a WAV stream that arrives in pieces through writePcm. Until the header is parsed, each
 * piece is appended to pending, and the whole accumulated data is parsed again from its first
 * byte. Once the fmt and data headers are complete, it builds and starts a stream-mode AudioTrack
 * from the parsed rate, channels and bit depth, then feeds the bytes after the header back through
 * writePcm. From then on writePcm copies audio into a buffer sized to the track's minimum and
 * writes it to the track each time the buffer fills.
 */
package com.garbelio.webcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Little-endian WAV file reader
public final class WavPlayer {

	public AudioTrack track;
	public ByteBuffer buffer;

	/**
	 * Set from the parsed header; they are meaningful only once track exists.
	 */
	public int sampleRate, channelConfig, encoding;

	/**
	 * Holds incoming bytes until the header is complete; set to null after the track is built.
	 */
	public ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/**
	 * Counts only bytes sent to the track, in whole buffer-sized blocks.
	 */
	public int bytesWritten = 0;

	public final byte[] riffMagic = {0x52, 0x49, 0x46, 0x46};
	public final byte[] waveFmtMagic = {0x57, 0x41, 0x56, 0x45, 0x66, 0x6D, 0x74, 0x20};
	public final byte[] pcmFormatCode = {0x01, 0x00};
	public final byte[] monoChannelCode = {0x01, 0x00};
	public final byte[] stereoChannelCode = {0x02, 0x00};
	public final byte[] bits8Code = {0x08, 0x00};
	public final byte[] bits16Code = {0x10, 0x00};
	public final byte[] dataMagic = {0x64, 0x61, 0x74, 0x61}; // "data"
	public final byte[] listMagic = {0x4C, 0x49, 0x53, 0x54}; // "LIST"

	/**
	 * Example: bytes {0x44, 0xAC, 0x00, 0x00} give 0x44 + 0xAC * 256 = 44100. The 0xFF mask stops
	 * a byte such as 0xAC from sign-extending and setting every high bit.
	 */
	public int readLittleEndianInt(byte[] src) {
		int result = 0;
		for (int i = 0; i < src.length; ++i) {
			int partial = ((int) src[i]) & 0x00FF; // De-signify signed bytes into unsigned
			partial = partial << (8 * i);
			result |= partial;
		}
		return result;
	}

	public void writePcm(byte[] pcm, int ofs, int count) throws WavFormatException {
		if (track != null) {
			int wrote = 0;
			while (wrote < count) {
				// A partly filled buffer is kept between calls; its bytes reach the track only
				// after later data fills it.
				int bytesToWrite = Math.min(buffer.remaining(), count - wrote);
				buffer.put(pcm, ofs, bytesToWrite);

				if (buffer.remaining() == 0) {
					byte[] data = buffer.array();
					track.write(data, 0, data.length);
					bytesWritten += data.length;
					((Buffer) buffer).rewind();
				}

				ofs += bytesToWrite;
				wrote += bytesToWrite;
			}
			return;
		}

		pending.write(pcm, ofs, count);
		byte[] data = pending.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		boolean ok = true;

		// Running out of data just marks the header incomplete so the next call retries with more
		// bytes; a header that is not PCM WAV raises WavFormatException.
		try {
			expectOneOf(dis, riffMagic);
			dis.skip(4); // File length
			expectOneOf(dis, waveFmtMagic);

			byte[] intBuf = new byte[4];
			dis.read(intBuf);
			int chunkSize = readLittleEndianInt(intBuf);
			// A fmt chunk size above 255 is rejected as malformed.
			if (chunkSize > 255) throw new WavFormatException();
			expectOneOf(dis, pcmFormatCode);
			int channelIdx = expectOneOf(dis, monoChannelCode, stereoChannelCode);
			channelConfig = new int[]{AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.CHANNEL_OUT_STEREO}[channelIdx];
			dis.read(intBuf);
			sampleRate = readLittleEndianInt(intBuf);
			dis.skip(6); // bytesPerSecond and bytesPerSample
			int depthIdx = expectOneOf(dis, bits8Code, bits16Code);
			encoding = new int[]{AudioFormat.ENCODING_PCM_8BIT,
					AudioFormat.ENCODING_PCM_16BIT}[depthIdx];
			// The fields read after the chunk size total 16 bytes (2+2+4+6+2), so a larger chunk's
			// extra bytes are skipped; a size of 18 skips 2.
			dis.skip(chunkSize - 16); // Skip any extra chunk fmt data

			// An optional LIST chunk before the data chunk is skipped by its stated length.
			int magicIdx = expectOneOf(dis, dataMagic, listMagic);
			if (magicIdx == 1) {
				dis.read(intBuf);
				chunkSize = readLittleEndianInt(intBuf);
				dis.skipBytes(chunkSize);
				expectOneOf(dis, dataMagic);
			}
			dis.readFully(intBuf); // data chunk length which we don't actually care about
		} catch (IOException ex) {
			ok = false;
		}

		byte[] rest = null;
		if (ok) {
			// Whatever bais has not consumed follows the header and is audio, so it is copied from
			// the tail of data.
			int available = bais.available();
			rest = new byte[available];
			System.arraycopy(data, data.length - available, rest, 0, available);
		}

		if (rest != null) {
			int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
			// getMinBufferSize returns a negative error code for parameters the platform rejects,
			// and those are treated as a format error.
			if (minBufSize <= 0) throw new WavFormatException();
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
					minBufSize, AudioTrack.MODE_STREAM);
			AudioTrack.OnPlaybackPositionUpdateListener listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}

				@Override
				public void onMarkerReached(AudioTrack track) {
					stopPlayback();
				}
			};
			track.setPlaybackPositionUpdateListener(listener);
			track.play();
			buffer = ByteBuffer.allocate(minBufSize);

			// track is now set, so this call goes straight to the buffered write path.
			writePcm(rest, 0, rest.length);
			try {
				pending.close();
				pending = null;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads as many bytes as the first option holds, so all options must share that length;
	 * returns the index of the matching option.
	 */
	public int expectOneOf(DataInputStream src, byte[]... options) throws WavFormatException, IOException {
		byte[] actual = new byte[options[0].length];
		src.readFully(actual); // EOFException while the data runs short

		for (int i = 0; i < options.length; ++i) {
			if (Arrays.equals(options[i], actual)) return i;
		}

		throw new WavFormatException();
	}

	/**
	 * Synchronized on the track object; only a track that is playing is stopped and released.
	 */
	public void stopPlayback() {
		synchronized (track) {
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				track.stop();
				track.release();
			}
		}
	}

	public final class WavFormatException extends Exception {
	}
}
