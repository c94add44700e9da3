// Stand-in for the Simple Voice Chat API's PacketEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.Packet;

public interface PacketEvent<T extends Packet> extends ServerEvent {
	T getPacket();

	VoicechatConnection getSenderConnection();

	VoicechatConnection getReceiverConnection();
}
