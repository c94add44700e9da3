// Stand-in for Minecraft's Packet (class_2596): one message between server and client.
package net.minecraft;

public interface class_2596<T extends class_2547> {
}
