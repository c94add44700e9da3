// Stand-in for Minecraft's ServerCommonNetworkHandler (class_8610): packets sent to one client are printed.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_8610 {
	private int latency;

	protected class_8610(MinecraftServer server) {
	}

	protected abstract String clientName();

	public void method_14364(class_2596<?> packet) {
		// The packet is printed and handed on rather than written to a connection.
		String text = String.valueOf(packet);
		if (text.startsWith(packet.getClass().getName() + "@")) text = packet.getClass().getSimpleName();
		System.out.println("[packet to " + clientName() + "] " + text);
		standin.ClientHost.packet(this, packet);
	}

	public int method_52405() {
		return latency;
	}
}
