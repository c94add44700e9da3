// Stand-in for the Simple Voice Chat API's EntitySoundPacket: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket extends Packet {
	float getDistance();

	byte[] getOpusEncodedData();

	LocationalSoundPacket.Builder locationalSoundPacketBuilder();
}
