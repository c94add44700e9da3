// Stand-in for the Simple Voice Chat API's LocationalSoundPacket: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalSoundPacket extends Packet {
	interface Builder {
		Builder position(Position position);

		Builder distance(float distance);

		Builder opusEncodedData(byte[] data);

		LocationalSoundPacket build();
	}
}
