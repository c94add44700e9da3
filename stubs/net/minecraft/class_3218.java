// Stand-in for Minecraft's ServerWorld (class_3218): the server's level; fires entity-load, ticks entities, prints particles.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;
	private final Map<class_9209, class_22> mapStates = new HashMap<>();

	public class_3218(MinecraftServer server) {
		super(false);
		this.server = server;
	}

	@Override
	public MinecraftServer method_8503() {
		return server;
	}

	@Override
	public List<class_3222> method_18456() {
		List<class_3222> players = new ArrayList<>();
		for (class_1297 e : entities) {
			if (e instanceof class_3222 p && !p.method_31481()) players.add(p);
		}
		return players;
	}

	// Adds the entity and fires ENTITY_LOAD, as a server level does when it takes an entity in.
	@Override
	public boolean method_8649(class_1297 entity) {
		if (!super.method_8649(entity)) return false;
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		return true;
	}

	// A player enters this level (the player list calls it on join).
	public void method_18213(class_3222 player) {
		method_8649(player);
	}

	public Iterable<class_1297> method_27909() {
		List<class_1297> live = new ArrayList<>();
		for (class_1297 e : entities) if (!e.method_31481()) live.add(e);
		return live;
	}

	// The whole level is held in memory: every chunk is loaded.
	public boolean method_37116(long chunkPos) {
		return true;
	}

	// One level tick: time advances and every entity still in the level ticks (mobs run their goals there).
	public void method_18765(java.util.function.BooleanSupplier shouldKeepTicking) {
		// Only time and entities advance here; the real level tick also runs weather, chunks and
		// block events.
		time++;
		for (class_1297 e : entities) {
			if (e.method_31481()) {
				entities.remove(e);
				continue;
			}
			e.method_5773();
		}
	}

	// playSeededSound: printed, and sent as a PlaySound packet to every player within the sound's range but the one
	// who made it (mods route sounds by injecting here).
	@Override
	public void method_8465(class_1297 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category,
			float volume, float pitch, long seed) {
		super.method_8465(except, x, y, z, sound, category, volume, pitch, seed);
		double range = sound.comp_349().method_43044(volume);
		for (class_3222 p : method_18456()) {
			if (p != except && p.method_5649(x, y, z) < range * range) {
				p.field_13987.method_14364(new class_2767(sound, category, x, y, z, volume, pitch, seed));
			}
		}
	}

	public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count,
			double deltaX, double deltaY, double deltaZ, double speed) {
		// Nothing is sent to players. The count is returned, where the real level returns how many
		// players the particle packet reached.
		System.out.printf(java.util.Locale.ROOT, "[particles] %d %s at %.2f %.2f %.2f%n", count, particle.method_10295(), x, y, z);
		return count;
	}

	public class_22 method_17891(class_9209 id) {
		return mapStates.get(id);
	}

	public void method_17890(class_9209 id, class_22 state) {
		mapStates.put(id, state);
	}

	public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
		System.out.println("[weather] " + (thundering ? "thunder" : raining ? "rain" : "clear")
			+ " for " + (raining ? rainDuration : clearDuration) + " ticks");
	}
}
