// Stand-in for Minecraft's ServerScoreboard (class_2995): the server's scoreboard (nothing is sent to clients here).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2995 extends class_269 {
	public class_2995(MinecraftServer server) {
	}
}
