// Stand-in for Minecraft's PlayerManager (class_3324): the server's list of players.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final List<class_3222> players = new ArrayList<>();

	public class_3324(MinecraftServer server) {
	}

	public List<class_3222> method_14571() {
		// An unmodifiable view is returned here, where the real player list hands out its own
		// list.
		return Collections.unmodifiableList(players);
	}

	public class_3222 method_14602(UUID id) {
		for (class_3222 p : players) {
			if (p.method_5667().equals(id)) return p;
		}
		return null;
	}

	public class_3222 method_14566(String name) {
		for (class_3222 p : players) {
			if (p.method_7334().name().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	// broadcast: to the server log and to every player, in chat or on the action bar.
	public void method_43514(class_2561 message, boolean overlay) {
		System.out.println("[broadcast] " + message.getString());
		for (class_3222 p : new ArrayList<>(players)) {
			p.method_43502(message, overlay);
		}
	}

	// Host side: a player joins (the host spawns it into its world) or leaves.
	public void add(class_3222 player) {
		if (method_14602(player.method_5667()) != null) throw new IllegalStateException(player.method_7334().name() + " is already online");
		players.add(player);
	}

	public void remove(class_3222 player) {
		if (players.remove(player)) player.method_14231();
	}
}
