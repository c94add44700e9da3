// Stand-in for the Simple Voice Chat API's Packet: only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface Packet {
}
