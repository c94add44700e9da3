// Stand-in for the Simple Voice Chat API's EntitySoundPacketEvent: only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public interface EntitySoundPacketEvent extends PacketEvent<EntitySoundPacket> {
}
