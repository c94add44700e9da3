// Stand-in for Minecraft's ClientWorld (class_638): the level as the client sees it, read from the server's level.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

// Client and server share one JVM here, so the client reads the server level's blocks, light and time
// directly (as if every chunk and change had arrived), and its entity list holds the server's entities
// themselves, except players: each server player is seen through a client player (class_746 for this
// client's own, class_745 for the others) that mirrors it. Entities the client spawns for itself stay here.
public class class_638 extends class_1937 {
	private final class_1937 source;
	private final List<class_1297> clientOnly = new CopyOnWriteArrayList<>();
	private final Map<UUID, class_742> players = new HashMap<>();
	// Server entities this client removed from its view (they stay on the server).
	private final Set<class_1297> hidden = new HashSet<>();
	private class_746 localPlayer;

	public class_638(class_634 networkHandler, class_1937 source) {
		super(true);
		this.source = source;
	}

	// getServer: a client level has none.
	@Override
	public MinecraftServer method_8503() {
		return null;
	}

	// getPlayers
	@Override
	public List<class_742> method_18456() {
		List<class_742> out = new ArrayList<>();
		// Built anew on each call from the entity list, skipping removed ones; Minecraft's
		// ClientWorld returns a players list it keeps as they join and leave.
		for (class_1297 e : entities) if (e instanceof class_742 p && !p.method_31481()) out.add(p);
		return out;
	}

	// getPlayerByUuid
	public class_1657 method_18470(UUID id) {
		for (class_742 p : method_18456()) if (p.method_5667().equals(id)) return p;
		return null;
	}

	// getEntities
	public Iterable<class_1297> method_18112() {
		List<class_1297> out = new ArrayList<>();
		for (class_1297 e : entities) if (!e.method_31481()) out.add(e);
		return out;
	}

	// addEntity: a client-side entity; one with the same id goes first.
	public void method_53875(class_1297 entity) {
		method_2945(entity.method_5628(), class_1297.class_5529.field_26999);
		clientOnly.add(entity);
		entities.add(entity);
	}

	// removeEntity: the client's own entities are removed; a server entity only leaves this client's view.
	public void method_2945(int id, class_1297.class_5529 reason) {
		class_1297 e = method_8469(id);
		if (e == null) return;
		if (clientOnly.remove(e)) {
			e.method_5650(reason);
		} else if (!(e instanceof class_742)) {
			hidden.add(e);
		}
		entities.remove(e);
	}

	@Override
	public void removeEntity(class_1297 entity) {
		clientOnly.remove(entity);
		entities.remove(entity);
	}

	// isSpaceEmpty: no block's collision shape and no solid entity in the box.
	public boolean method_52569(class_1297 entity, class_238 box) {
		if (collides(box)) return false;
		for (class_1297 other : method_8333(entity, box, e -> true)) {
			if (entity == null ? other.method_30949() : entity.method_30948(other)) return false;
		}
		return true;
	}

	private boolean collides(class_238 box) {
		int x0 = class_3532.method_15357(box.field_1323), x1 = class_3532.method_15357(box.field_1320 - 1.0E-7);
		int y0 = class_3532.method_15357(box.field_1322), y1 = class_3532.method_15357(box.field_1325 - 1.0E-7);
		int z0 = class_3532.method_15357(box.field_1321), z1 = class_3532.method_15357(box.field_1324 - 1.0E-7);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					class_2338 p = new class_2338(x, y, z);
					for (class_238 b : method_8320(p).method_26220(this, p).method_1090()) {
						if (b.method_996(p).method_994(box)) return true;
					}
				}
			}
		}
		return false;
	}

	// Blocks, light and time are the server level's.

	@Override
	public class_2680 method_8320(class_2338 pos) {
		return source.method_8320(pos);
	}

	@Override
	public class_2586 method_8321(class_2338 pos) {
		return source.method_8321(pos);
	}

	@Override
	public int method_8314(class_1944 type, class_2338 pos) {
		return source.method_8314(type, pos);
	}

	@Override
	public long method_75260() {
		return source.method_75260();
	}

	// A block the client sets itself lasts only until the server's next update of it; this client reads the
	// server's blocks as they are, so none is kept.
	@Override
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		return false;
	}

	// Host side: the entity list catches up with the server level (what the server's entity packets would
	// bring): server entities come and go; each server player is mirrored by its client player, once per
	// client tick (movePlayers), or when it first appears.
	public void sync(class_3222 local, class_746 me, boolean movePlayers) {
		this.localPlayer = me;
		List<class_1297> next = new ArrayList<>();
		Set<UUID> online = new HashSet<>();
		Set<class_742> fresh = new HashSet<>();
		for (class_1297 e : source.entityList()) {
			if (e.method_31481()) continue;
			if (e instanceof class_3222 sp) {
				online.add(sp.method_5667());
				class_742 mirror = sp == local ? me : players.get(sp.method_5667());
				// A player whose client mirror is this client's own but who is no longer the local
				// one gets a fresh class_745, so the local mirror is never shown twice.
				if (mirror == null || mirror == me && sp != local) {
					mirror = new class_745(this, sp.method_7334());
					fresh.add(mirror);
				}
				players.put(sp.method_5667(), mirror);
				next.add(mirror);
			} else if (!hidden.contains(e)) {
				next.add(e);
			}
		}
		players.keySet().retainAll(online);
		// Hidden entities the server has since removed are forgotten, so the set holds only ones
		// the server still has.
		hidden.removeIf(class_1297::method_31481);
		for (class_1297 e : next) {
			if (e instanceof class_742 p && (movePlayers || fresh.contains(p) || p == me && !me.mirrored())
					&& source.method_66347(p.method_5667()) instanceof class_3222 sp) {
				class_1297 vehicle = sp.method_5854();
				// A player riding a player is shown on that player's client mirror rather than on
				// the server entity.
				if (vehicle instanceof class_3222 v && players.get(v.method_5667()) != null) vehicle = players.get(v.method_5667());
				p.mirror(sp, vehicle);
			}
		}
		clientOnly.removeIf(class_1297::method_31481);
		next.addAll(clientOnly);
		entities.clear();
		entities.addAll(next);
	}

	// tickEntities: the client ticks its own player and the entities it spawned itself; the server ticks the rest.
	public void method_18116() {
		if (localPlayer != null && !localPlayer.method_31481()) localPlayer.method_5773();
		for (class_1297 e : clientOnly) {
			if (e.method_31481()) {
				clientOnly.remove(e);
				entities.remove(e);
				continue;
			}
			e.method_5773();
		}
	}
}
