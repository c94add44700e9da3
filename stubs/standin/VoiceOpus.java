// Stand-in for Simple Voice Chat's Opus codec: 48 kHz mono frames of 960 samples, handed on to Concentus.
package standin;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Wraps Concentus behind the voice chat Opus interfaces for one 48 kHz channel: encode takes
 * exactly 960 samples and copies the packet out of a 1024-byte buffer, decode returns fewer
 * samples when Opus yields fewer, and close only sets a flag.
 */
final class VoiceOpus {
	static final int SAMPLE_RATE = 48000;
	static final int FRAME_SIZE = 960;
	// Simple Voice Chat's packet limit; a 20 ms voice frame at the default bitrate is far below it.
	static final int MAX_PACKET = 1024;

	private VoiceOpus() {
	}

	static final class Encoder implements OpusEncoder {
		private final io.github.jaredmdobson.concentus.OpusEncoder opus;
		private final byte[] buffer = new byte[MAX_PACKET];
		private boolean closed;

		Encoder() {
			try {
				opus = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			} catch (OpusException e) {
				throw new IllegalStateException("cannot create an Opus encoder", e);
			}
		}

		@Override
		public synchronized byte[] encode(short[] rawAudio) {
			if (closed) throw new IllegalStateException("the encoder is closed");
			if (rawAudio == null || rawAudio.length != FRAME_SIZE)
				throw new IllegalArgumentException("an Opus frame is " + FRAME_SIZE + " samples, got " + (rawAudio == null ? "null" : rawAudio.length));
			try {
				int n = opus.encode(rawAudio, 0, FRAME_SIZE, buffer, 0, buffer.length);
				byte[] out = new byte[n];
				System.arraycopy(buffer, 0, out, 0, n);
				return out;
			} catch (OpusException e) {
				throw new IllegalStateException("Opus encoding failed: " + e.getMessage(), e);
			}
		}

		@Override
		public synchronized void resetState() {
			if (!closed) opus.resetState();
		}

		@Override
		public synchronized boolean isClosed() {
			return closed;
		}

		@Override
		public synchronized void close() {
			closed = true;
		}
	}

	static final class Decoder implements OpusDecoder {
		private final io.github.jaredmdobson.concentus.OpusDecoder opus;
		private boolean closed;

		Decoder() {
			try {
				opus = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
			} catch (OpusException e) {
				throw new IllegalStateException("cannot create an Opus decoder", e);
			}
		}

		// Null or empty data is a lost packet: Opus conceals it from its state.
		@Override
		public synchronized short[] decode(byte[] data) {
			if (closed) throw new IllegalStateException("the decoder is closed");
			short[] out = new short[FRAME_SIZE];
			try {
				int n = data == null || data.length == 0
						? opus.decode(null, 0, 0, out, 0, FRAME_SIZE, false)
						: opus.decode(data, 0, data.length, out, 0, FRAME_SIZE, false);
				if (n == FRAME_SIZE) return out;
				short[] cut = new short[n];
				System.arraycopy(out, 0, cut, 0, n);
				return cut;
			} catch (OpusException e) {
				throw new IllegalStateException("Opus decoding failed: " + e.getMessage(), e);
			}
		}

		@Override
		public synchronized void close() {
			closed = true;
		}
	}
}
