// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client end of the connection: tab list and packets.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_634 {
	private final class_310 field_3690;
	private final class_3222 serverPlayer;
	private final Map<UUID, class_640> playerListEntries = new LinkedHashMap<>();
	private class_638 world;

	// Host side: the connection of the server's player serverPlayer, made when that player joins.
	public class_634(class_310 client, class_3222 serverPlayer) {
		this.field_3690 = client;
		this.serverPlayer = serverPlayer;
	}

	// getPlayerList
	public Collection<class_640> method_2880() {
		return Collections.unmodifiableCollection(playerListEntries.values());
	}

	// getPlayerListEntry
	public class_640 method_2871(UUID id) {
		return playerListEntries.get(id);
	}

	public void setWorld(class_638 world) {
		this.world = world;
	}

	// onPlaySound: the sound plays where the packet says.
	public void method_11146(class_2767 packet) {
		// Here the sound goes straight to the sound manager with a fresh random; Minecraft's
		// client plays it through its world, with a random seeded from the packet.
		field_3690.method_1483().method_4873(new class_1109(packet.method_11894().comp_349().comp_3319(), packet.method_11888(),
				packet.method_11891(), packet.method_11892(), class_5819.method_43047(), false, 0, class_1113.class_1114.field_5476,
				packet.method_11890(), packet.method_11889(), packet.method_11893(), false));
	}

	// Host side: a packet the server sent this client; the ones this client acts on are handled.
	public void onPacket(class_2596<?> packet) {
		if (packet instanceof class_2767 sound) method_11146(sound);
	}

	// Host side: the tab list follows the server's players (PlayerListS2CPacket): joins, leaves, game modes.
	public void syncPlayerList(List<class_3222> players) {
		Set<UUID> online = new HashSet<>();
		for (class_3222 p : players) {
			online.add(p.method_5667());
			class_640 entry = playerListEntries.computeIfAbsent(p.method_5667(), id -> new class_640(p.method_7334(), false));
			class_1934 mode = p.method_68876();
			if (mode != null && entry.method_2958() != mode) entry.method_2963(mode);
		}
		playerListEntries.keySet().retainAll(online);
	}

	// Host side: the server's player behind this connection.
	public class_3222 serverPlayer() {
		return serverPlayer;
	}
}
