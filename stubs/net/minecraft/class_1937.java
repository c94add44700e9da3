// Stand-in for Minecraft's World (class_1937): blocks in a map, entities in a list, sounds and events printed.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936, AutoCloseable {
	public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));

	/**
	 * Fixed at the overworld's limits for every level; in Minecraft they come from the dimension
	 * type, so the Nether and End span 0 to 256.
	 */
	protected static final int BOTTOM_Y = -64;
	protected static final int TOP_Y = 320;

	public final boolean field_9236;
	public final class_5819 field_9229 = class_5819.method_43047();
	// Blocks keyed by class_2338.method_10063(); a missing key is air.
	protected final Map<Long, class_2680> blocks = new ConcurrentHashMap<>();
	protected final Map<Long, class_2586> blockEntities = new ConcurrentHashMap<>();
	// Positions of blocks that give off light, to answer light queries quickly.
	protected final Set<Long> lightSources = ConcurrentHashMap.newKeySet();
	// Light levels worked out since the last block change (a block change clears them).
	private final Map<Long, Integer> blockLight = new ConcurrentHashMap<>(), skyLight = new ConcurrentHashMap<>();
	protected final List<class_1297> entities = new CopyOnWriteArrayList<>();
	protected long time;
	private final class_8109 damageSources = new class_8109();

	protected class_1937(boolean isClient) {
		this.field_9236 = isClient;
	}

	public abstract MinecraftServer method_8503();

	public abstract List<? extends class_1657> method_18456();

	public boolean method_8608() {
		return field_9236;
	}

	public class_5819 method_8409() {
		return field_9229;
	}

	public long method_75260() {
		return time;
	}

	public class_8109 method_48963() {
		return damageSources;
	}

	// createCommandRegistryWrapper: the registry of that key, as a read view.
	@SuppressWarnings("unchecked")
	public <T> class_7225<T> method_45448(class_5321<? extends class_2378<? extends T>> registryRef) {
		class_2378<?> registry = class_7923.field_41167.method_29107((class_5321<class_2378<?>>) (Object) registryRef);
		if (registry == null) throw new IllegalStateException("Missing registry: " + registryRef);
		return (class_7225<T>) registry;
	}

	public boolean method_31601(int y) {
		return y < BOTTOM_Y || y >= TOP_Y;
	}

	public boolean method_31606(class_2338 pos) {
		return method_31601(pos.method_10264());
	}

	// The whole level is held in memory, so a position is loaded when it lies inside the world's limits.
	public boolean method_8477(class_2338 pos) {
		return !method_31606(pos)
			&& Math.abs(pos.method_10263()) < 30_000_000 && Math.abs(pos.method_10260()) < 30_000_000;
	}

	@Override
	public class_2680 method_8320(class_2338 pos) {
		class_2680 state = blocks.get(pos.method_10063());
		return state != null ? state : class_2246.field_10124.method_9564();
	}

	@Override
	public class_2586 method_8321(class_2338 pos) {
		return blockEntities.get(pos.method_10063());
	}

	// Sets the block; false when out of the height limits or nothing changed. A block entity follows the block.
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		// flags are ignored: no neighbor updates, no block added or replaced callbacks and no
		// listener notices happen, unlike Minecraft, where the flags choose them.
		if (method_31606(pos)) return false;
		long key = pos.method_10063();
		class_2680 old = method_8320(pos);
		if (old.equals(state)) return false;
		if (state.method_26215()) blocks.remove(key);
		else blocks.put(key, state);
		blockLight.clear();
		skyLight.clear();
		if (state.method_26213() > 0) lightSources.add(key);
		else lightSources.remove(key);
		if (old.method_26204() != state.method_26204()) blockEntities.remove(key);
		if (state.method_31709() && !blockEntities.containsKey(key)
			&& state.method_26204() instanceof class_2343 provider) {
			class_2586 be = provider.method_10123(pos.method_10062(), state);
			if (be != null) {
				be.method_31662(this);
				blockEntities.put(key, be);
			}
		} else if (blockEntities.get(key) instanceof class_2586 be) {
			be.method_31664(state);
		}
		return true;
	}

	// Tells clients a block changed; the stand-in client reads the server's blocks, so nothing is sent.
	public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
	}

	public void method_8517(int entityId, class_2338 pos, int progress) {
		System.out.println("[break] " + entityId + " at " + pos.method_23854() + " stage " + progress);
	}

	public void method_20290(int eventId, class_2338 pos, int data) {
		System.out.println("[event] " + eventId + " at " + pos.method_23854() + " data " + data);
	}

	// Block light: the brightest lit block that can reach pos, losing one level per step, through non-opaque
	// blocks. Sky light: 15 where nothing opaque stands above, else 0.
	public int method_8314(class_1944 type, class_2338 pos) {
		return (type == class_1944.field_9284 ? skyLight : blockLight).computeIfAbsent(pos.method_10063(), k -> light(type, pos));
	}

	private int light(class_1944 type, class_2338 pos) {
		// Sky light only looks straight up, so a cell under an overhang reads 0; Minecraft's sky
		// light also spreads sideways, losing a level per step.
		if (type == class_1944.field_9284) {
			for (int y = pos.method_10264() + 1; y < TOP_Y; y++) {
				class_2338 p = new class_2338(pos.method_10263(), y, pos.method_10260());
				if (blocks.containsKey(p.method_10063()) && method_8320(p).method_26225()) return 0;
			}
			return 15;
		}
		int reach = 0;
		for (long key : lightSources) {
			class_2338 s = class_2338.method_10092(key);
			int d = Math.abs(s.method_10263() - pos.method_10263()) + Math.abs(s.method_10264() - pos.method_10264())
				+ Math.abs(s.method_10260() - pos.method_10260());
			reach = Math.max(reach, method_8320(s).method_26213() - d);
		}
		if (reach <= 0) return 0;
		int best = 0;
		Map<Long, Integer> dist = new java.util.HashMap<>();
		ArrayDeque<class_2338> queue = new ArrayDeque<>();
		dist.put(pos.method_10063(), 0);
		queue.add(pos.method_10062());
		while (!queue.isEmpty()) {
			class_2338 p = queue.poll();
			int d = dist.get(p.method_10063());
			class_2680 state = method_8320(p);
			best = Math.max(best, state.method_26213() - d);
			if (best >= reach || d + 1 >= 15) continue;
			if (d > 0 && state.method_26225()) continue;
			for (class_2350 dir : class_2350.values()) {
				class_2338 n = p.method_10093(dir);
				if (dist.putIfAbsent(n.method_10063(), d + 1) == null) queue.add(n);
			}
		}
		return Math.max(best, 0);
	}

	// The light at pos: block light, or sky light dimmed by the time of day, whichever is brighter.
	public int method_22339(class_2338 pos) {
		return Math.max(method_8314(class_1944.field_9282, pos), method_8314(class_1944.field_9284, pos) - ambientDarkness());
	}

	// 0 by day, 11 at night, changing evenly over dusk (12000-13000) and dawn (23000-24000).
	protected int ambientDarkness() {
		// A straight-line ramp that ignores rain and thunder; Minecraft's darkness follows the
		// cosine of the sky angle and rises further in bad weather.
		long t = Math.floorMod(time, 24000L);
		if (t < 12000) return 0;
		if (t < 13000) return (int) ((t - 12000) * 11 / 1000);
		if (t < 23000) return 11;
		return (int) ((24000 - t) * 11 / 1000);
	}

	// The y above the highest block of the column that the heightmap type counts; the bottom when none.
	public int method_8624(class_2902.class_2903 type, int x, int z) {
		// type is ignored: every type counts a block with a collision shape or a fluid, whereas in
		// Minecraft WORLD_SURFACE counts any non-air block and OCEAN_FLOOR leaves fluids out.
		for (int y = TOP_Y - 1; y >= BOTTOM_Y; y--) {
			class_2338 p = new class_2338(x, y, z);
			if (!blocks.containsKey(p.method_10063())) continue;
			class_2680 state = method_8320(p);
			if (!state.method_26220(this, p).method_1110() || !state.method_26227().method_15769()) return y + 1;
		}
		return BOTTOM_Y;
	}

	// Entities

	public boolean method_8649(class_1297 entity) {
		if (entity.method_31481()) return false;
		if (method_66347(entity.method_5667()) != null) return false;
		entities.add(entity);
		return true;
	}

	// Takes a removed or discarded entity out of the level's list.
	public void removeEntity(class_1297 entity) {
		entities.remove(entity);
	}

	public List<class_1297> entityList() {
		return entities;
	}

	public class_1297 method_66347(UUID uuid) {
		for (class_1297 e : entities) {
			if (!e.method_31481() && e.method_5667().equals(uuid)) return e;
		}
		return null;
	}

	// getPlayerByUuid (Minecraft's EntityView)
	public class_1657 method_18470(UUID uuid) {
		for (class_1657 p : method_18456()) {
			if (p.method_5667().equals(uuid)) return p;
		}
		return null;
	}

	// isBlockSpaceEmpty (Minecraft's CollisionView): no block's collision shape overlaps the box.
	public boolean method_52569(class_1297 entity, class_238 box) {
		// entity is ignored, so shapes that depend on who collides, such as scaffolding or powder
		// snow, take their default form, unlike Minecraft's entity-aware collision context.
		int x0 = class_3532.method_15357(box.field_1323), x1 = class_3532.method_15357(box.field_1320 - 1.0E-7);
		int y0 = class_3532.method_15357(box.field_1322), y1 = class_3532.method_15357(box.field_1325 - 1.0E-7);
		int z0 = class_3532.method_15357(box.field_1321), z1 = class_3532.method_15357(box.field_1324 - 1.0E-7);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					class_2338 p = new class_2338(x, y, z);
					class_265 shape = method_8320(p).method_26220(this, p);
					for (class_238 b : shape.method_1090()) {
						if (b.method_996(p).method_994(box)) return false;
					}
				}
			}
		}
		return true;
	}

	public class_1297 method_8469(int id) {
		for (class_1297 e : entities) {
			if (!e.method_31481() && e.method_5628() == id) return e;
		}
		return null;
	}

	public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
		List<class_1297> out = new ArrayList<>();
		for (class_1297 e : entities) {
			if (e != except && !e.method_31481() && e.method_5829().method_994(box) && predicate.test(e)) out.add(e);
		}
		return out;
	}

	public List<class_1297> method_8335(class_1297 except, class_238 box) {
		return method_8333(except, box, e -> !e.method_7325());
	}

	public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> out = new ArrayList<>();
		for (class_1297 e : entities) {
			if (type.isInstance(e) && !e.method_31481() && e.method_5829().method_994(box)) {
				T t = type.cast(e);
				if (predicate.test(t)) out.add(t);
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	public <T extends class_1297> List<T> method_18023(class_1299<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> out = new ArrayList<>();
		for (class_1297 e : entities) {
			if (e.method_5864() == type && !e.method_31481() && e.method_5829().method_994(box) && predicate.test((T) e)) {
				out.add((T) e);
			}
		}
		return out;
	}

	// Sounds: printed, not played.

	public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
		method_43128(except, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch);
	}

	public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
		method_60511(except, x, y, z, class_6880.method_40223(sound), category, volume, pitch);
	}

	public void method_60511(class_1657 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch) {
		method_8465(except, x, y, z, sound, category, volume, pitch, field_9229.method_43055());
	}

	// playSeededSound: every positioned sound of the level ends here (ServerWorld sends it to the players near).
	public void method_8465(class_1297 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category,
			float volume, float pitch, long seed) {
		printSound(sound.comp_349(), x, y, z);
	}

	// playSoundClient: a sound only this side hears (the client level plays it; here it is printed).
	public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch,
			boolean useDistance) {
		printSound(sound, x, y, z);
	}

	protected static void printSound(class_3414 sound, double x, double y, double z) {
		System.out.printf(java.util.Locale.ROOT, "[sound] %s at %.2f %.2f %.2f%n", sound.comp_3319(), x, y, z);
	}

	@Override
	public void close() {
		entities.clear();
	}
}
