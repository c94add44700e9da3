// Stand-in for the Simple Voice Chat API's OpusEncoder: only the members this mod calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
	byte[] encode(short[] rawAudio);

	void resetState();

	boolean isClosed();

	void close();
}
