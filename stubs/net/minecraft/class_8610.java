// Stand-in for Minecraft's ServerCommonNetworkHandler (class_8610): packets sent to one client are printed.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_8610 {
	protected final MinecraftServer field_45012;
	private int latency;

	protected class_8610(MinecraftServer server) {
		this.field_45012 = server;
	}

	protected abstract String clientName();

	public void method_14364(class_2596<?> packet) {
		String text = String.valueOf(packet);
		if (text.startsWith(packet.getClass().getName() + "@")) text = packet.getClass().getSimpleName();
		System.out.println("[packet to " + clientName() + "] " + text);
		standin.ClientHost.packet(this, packet);
	}

	public int method_52405() {
		return latency;
	}

	// Host side: its measured round trip.
	public void setLatency(int millis) {
		latency = millis;
	}
}
