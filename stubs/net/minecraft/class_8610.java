// Stand-in for Minecraft's ServerCommonNetworkHandler (class_8610): packets sent to one client are recorded and printed.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public abstract class class_8610 {
	private final List<class_2596<?>> sent = new ArrayList<>();
	private int latency;

	protected class_8610(MinecraftServer server) {
	}

	protected abstract String clientName();

	public void method_14364(class_2596<?> packet) {
		sent.add(packet);
		String text = String.valueOf(packet);
		if (text.startsWith(packet.getClass().getName() + "@")) text = packet.getClass().getSimpleName();
		System.out.println("[packet to " + clientName() + "] " + text);
		standin.ClientHost.packet(this, packet);
	}

	public int method_52405() {
		return latency;
	}

	// Host side: what this client was sent, oldest first, and its measured round trip.
	public List<class_2596<?>> sentPackets() {
		return Collections.unmodifiableList(sent);
	}
}
