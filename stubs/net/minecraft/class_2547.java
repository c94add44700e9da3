// Stand-in for Minecraft's PacketListener (class_2547): the side that handles packets.
package net.minecraft;

/**
 * Declares none of the methods of Minecraft's PacketListener, such as onDisconnected.
 */
public interface class_2547 {
}
