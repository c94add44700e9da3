// Stand-in for the Simple Voice Chat API's MicrophonePacket: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket extends Packet {
	byte[] getOpusEncodedData();

	boolean isWhispering();
}
