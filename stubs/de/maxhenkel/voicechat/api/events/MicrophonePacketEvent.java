// Stand-in for the Simple Voice Chat API's MicrophonePacketEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
}
