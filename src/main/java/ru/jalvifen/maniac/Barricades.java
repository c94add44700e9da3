/*
 * Runs a door-wedging mechanic for a game round, both server and client side. A doctor holding a
 * prop item on a closed wooden door through repeated use events wedges it with a display entity;
 * holding again on a wedged door takes the wedge off and returns the prop. Each server tick,
 * progress bars are sent, the active mob bashes wedged doors in its path until they break, and the
 * set of wedged doors is pushed to clients into clientDoors. When the game stops, wedges are
 * removed and broken doors are put back.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_3730;
import net.minecraft.class_3965;
import net.minecraft.class_4590;
import net.minecraft.class_8113;
import net.minecraft.class_9;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * All state is static and shared by the server's use handler and tick, so only one game's
 * barricades exist at a time.
 */
public final class Barricades {

	/**
	 * Custom-data key set true on prop stacks; isProp reads it back with a false default.
	 */
	public static final String PROP_TAG = "psih_prop";

	/**
	 * Entity tag on every wedge display, so sweep can find leftovers that are not in the map.
	 */
	static final String TAG = "psih_barricade";

	/**
	 * Ticks of holding needed to wedge; onUse completes two ticks early, at 38.
	 */
	public static final int PLACE_TICKS = 40;
	public static final int REMOVE_TICKS = 24;
	/**
	 * Largest tick gap between use events that still counts as one continuous hold.
	 */
	private static final int HOLD_GAP = 7;

	/**
	 * Hits needed to break a wedged door; also scales the crack stage in bash.
	 */
	private static final int BASH_HITS = 5;
	/** Ticks between hits. */
	private static final int BASH_EVERY = 20;
	/**
	 * Largest distance from the player's position to the door's lower-block centre for a use to
	 * act.
	 */
	private static final double REACH = 3.0;

	/** One wedge per door — the lower half keys it. */
	private record Barricade(class_2338 lower, UUID display, class_243 centre) { }
	/**
	 * Block states of both halves of a door the mob broke, kept so reset can rebuild it.
	 */
	private record Broken(class_2338 lower, class_2680 lowerState, class_2680 upperState) { }
	/**
	 * One player's hold: target door, whether it removes, first and latest use tick, and whether
	 * it already completed.
	 */
	private record Hold(class_2338 lower, boolean remove, long start, long last, boolean done) { }

	/**
	 * Per-door bash progress; lastSeen lets idle progress expire after 200 ticks.
	 */
	private static final class Bash {
		int hits; long nextHit, lastSeen;
	}

	/**
	 * Keyed by the door's lower block; each door holds at most one wedge.
	 */
	private static final Map<class_2338, Barricade> barricades = new HashMap<>();
	private static final Map<class_2338, Bash> bashes = new HashMap<>();
	private static final List<Broken> broken = new ArrayList<>();
	private static final Map<UUID, Hold> holds = new HashMap<>();
	/**
	 * Tick the current game was first seen active, or -1 between games.
	 */
	private static long activeSince = -1;
	private static boolean propsGiven;
	/**
	 * Set on any change so the next tick syncs at once instead of waiting for the 40-tick cycle.
	 */
	private static boolean dirty;

	/** Client-side mirror of the barricaded doors. */
	public static volatile Set<class_2338> clientDoors = Set.of();

	/**
	 * Builds a single prop stack; callers change the count themselves, as giveProps does.
	 */
	public static class_1799 createProp() {
		class_1799 stack = new class_1799(class_1802.field_8600);
		class_2487 tag = new class_2487();
		tag.method_10556(PROP_TAG, true);
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
		stack.method_57379(class_9334.field_54199, PsihNet.id("prop"));
		stack.method_57379(class_9334.field_50239, class_2561.method_43470("Подпорка"));
		stack.method_57379(class_9334.field_49632, new class_9290(List.of(
				class_2561.method_43470("Зажмите ПКМ на закрытой деревянной двери —")
						.method_27694(s -> s.method_10978(false).method_10977(class_124.field_1080)),
				class_2561.method_43470("маньяку придётся её выбивать")
						.method_27694(s -> s.method_10978(false).method_10977(class_124.field_1080)))));
		stack.method_57379(class_9334.field_50071, 4);
		return stack;
	}

	public static boolean isProp(class_1799 stack) {
		class_9279 data = stack.method_58694(class_9334.field_49628);
		return data != null && data.method_57461().method_68566(PROP_TAG, false);
	}

	/**
	 * @return the LOWER half of a WOODEN door, or null.
	 */
	public static class_2338 woodenDoor(class_2680 state, class_2338 pos) {
		// Returns null for anything that is not a door block carrying the wooden tag.
		if (!(state.method_26204() instanceof class_2323) || !state.method_26164(class_3481.field_15494)) {
			return null;
		}
		// Normalises to the lower half: from the upper half it steps down, otherwise it returns an
		// immutable copy of pos.
		return state.method_11654(class_2323.field_10946) == class_2756.field_12609 ? pos.method_10074() : pos.method_10062();
	}

	/**
	 * Accepts either half: true if pos or the block below it is a wedged lower half.
	 */
	static boolean isBarricaded(class_2338 pos) {
		return barricades.containsKey(pos) || barricades.containsKey(pos.method_10074());
	}

// ---- use-on-block ----

	public static class_1269 onUse(class_1657 player, class_1937 level, class_1268 hand, class_3965 hit) {
		// Players for whom method_68878 or method_7325 is true never interact.
		if (player.method_68878() || player.method_7325()) return class_1269.field_5811;

		class_2680 state = level.method_8320(hit.method_17777());
		class_2338 lower = woodenDoor(state, hit.method_17777());
		if (lower == null) return class_1269.field_5811;

		boolean open = state.method_11654(class_2323.field_10945);
		boolean prop = isProp(player.method_6047());

		// The client cannot see the server maps, so it decides from clientDoors and the held item
		// and only chooses whether to eat the click.
		if (level.method_8608()) {
			// Eat the click only when something will actually happen: a wedged door,
			// or a prop in hand on a closed one. Vanilla handles the rest.
			if (clientDoors.contains(lower) || (prop && !open)) {
				return class_1269.field_21466;
			}
			return class_1269.field_5811;
		}
		if (!(player instanceof class_3222 p) || !(level instanceof class_3218 sl)) {
			return class_1269.field_5811;
		}

		boolean wedged = barricades.containsKey(lower);
		// Leaves vanilla handling for plain doors and for open doors or empty hands.
		if (!wedged && !(prop && !open)) return class_1269.field_5811;
		// Outside a game, or for non-doctors, a wedged door gives field_5814 instead of passing,
		// so it cannot be opened.
		if (!ManiacManager.gameActive(sl.method_8503()) || !ManiacManager.isDoctor(p)) {
			return wedged ? class_1269.field_5814 : class_1269.field_5811;
		}
		// Main hand only.
		if (hand != class_1268.field_5808) return class_1269.field_21466;
		// Escape and locked doors can't be wedged.
		if (!wedged && (Escape.isDoor(lower) || ManiacManager.isLockedDoor(lower))) {
			p.method_7353(class_2561.method_43470("Эту дверь не подпереть").method_27692(class_124.field_1080), true);
			return class_1269.field_5811;
		}
		// Too far: the click is still eaten, but the hold does not advance.
		if (p.method_73189().method_1022(class_243.method_24953(lower)) > REACH) {
			return class_1269.field_21466;
		}

		// The hold is tracked through repeated uses; a gap longer than HOLD_GAP ends it.
		long now = sl.method_8503().method_3780();
		Hold h = holds.get(p.method_5667());
		boolean fresh = h == null || now - h.last() > HOLD_GAP;
		// After a hold completes, more uses keep refreshing last without acting, so the action
		// cannot repeat until the button is released for more than HOLD_GAP ticks.
		if (!fresh && h.done()) {
			holds.put(p.method_5667(), new Hold(h.lower(), h.remove(), h.start(), now, true));
			return class_1269.field_21466;
		}
		// A hold carries on only for the same door and the same mode; anything else restarts the
		// timer. For example, a first use at tick 100 with steady uses places the wedge at tick
		// 138.
		h = !fresh && h.lower().equals(lower) && h.remove() == wedged
				? new Hold(lower, wedged, h.start(), now, false)
				: new Hold(lower, wedged, now, now, false);
		holds.put(p.method_5667(), h);
		long held = now - h.start();
		int need = wedged ? REMOVE_TICKS : PLACE_TICKS;
		if (held < need - 2) return class_1269.field_21466;

		// Marked done before acting, so a failed place still ends this hold.
		holds.put(p.method_5667(), new Hold(lower, wedged, h.start(), now, true));
		sendHold(p, null, 0);

		if (wedged) {
			remove(sl, lower);
			ManiacSounds.at(sl, class_243.method_24953(lower.method_10084()), null, class_3417.field_15215, 0.8f, 1.2f);
			ManiacManager.addNoise(sl, class_243.method_24953(lower), 5);
			class_1799 back = createProp();
			if (!p.method_31548().method_7394(back)) p.method_7328(back, false);
		} else {
			// If spawning the display fails, the prop is not consumed and nothing is recorded.
			if (!place(sl, lower, state, p)) return class_1269.field_21466;
			p.method_6047().method_7934(1);
			ManiacSounds.at(sl, class_243.method_24953(lower.method_10084()), null, class_3417.field_14562, 0.6f, 1.4f);
			ManiacManager.addNoise(sl, class_243.method_24953(lower), 8);
			PlayerNoise.bump(p, ManiacManager.config().noiseHide);
			if (!ManiacSounds.modded(p)) {
				p.method_7353(class_2561.method_43470("Дверь подпёрта").method_27692(class_124.field_1060), true);
			}
		}
		return class_1269.field_21466;
	}

	/**
	 * Works out which axis the thin panel lies on, then puts the display just outside the panel
	 * face on the player's side, one block above the lower half.
	 */
	private static boolean place(class_3218 level, class_2338 lower, class_2680 state, class_3222 by) {
		// Placed on the side the player stands on.
		class_238 panel = state.method_26218(level, lower).method_1107();
		// alongX means the collision box is thinnest in X, so the door face looks along X.
		boolean alongX = panel.method_17939() < panel.method_17940() && panel.method_17939() < panel.method_17941();
		double mid = alongX
				? lower.method_10263() + (panel.field_1323 + panel.field_1320) / 2
				: lower.method_10260() + (panel.field_1321 + panel.field_1324) / 2;
		// The sign of the player's offset from the panel middle picks the side; exactly on the
		// middle counts as +1.
		double side = Math.signum((alongX ? by.method_23317() : by.method_23321()) - mid);
		if (side == 0) side = 1;

		double face = alongX
				? lower.method_10263() + (side > 0 ? panel.field_1320 : panel.field_1323)
				: lower.method_10260() + (side > 0 ? panel.field_1324 : panel.field_1321);
		// Moves the display 0.0825 blocks off the face so it sits outside the panel.
		double out = face + side * 0.0825;

		class_243 centre = alongX
				? new class_243(out, lower.method_10264() + 1, lower.method_10260() + 0.5)
				: new class_243(lower.method_10263() + 0.5, lower.method_10264() + 1, out);

		class_8113.class_8122 d = class_1299.field_42456.method_5883(level, class_3730.field_16462);
		if (d == null) return false;
		d.method_5780(TAG);
		d.method_5814(centre.field_1352, centre.field_1351, centre.field_1350);
		class_1799 model = new class_1799(class_1802.field_8407);
		model.method_57379(class_9334.field_54199, PsihNet.id("barricade"));
		d.method_48897(model);
		d.method_48861(0.6f);
		d.method_48849(new class_4590(null,
				new Quaternionf().rotationY((float) (alongX
						? side * Math.PI / 2
						: side > 0 ? 0 : Math.PI)),
				new Vector3f(1), new Quaternionf().rotationY((float) Math.PI)));
		level.method_8649(d);

		// Only recorded after the entity is added, so the map never points to a display that was
		// never spawned.
		barricades.put(lower, new Barricade(lower, d.method_5667(), centre));
		JalvifenManiac.LOGGER.info("[barricade] {} wedged the door at {}",
				by.method_5820(), lower.method_23854());
		dirty = true;
		return true;
	}

	/**
	 * Also clears the door's bash progress, even when no wedge is recorded there.
	 */
	private static void remove(class_3218 level, class_2338 lower) {
		Barricade b = barricades.remove(lower);
		bashes.remove(lower);
		if (b == null) return;
		// The display is discarded only if the UUID still resolves to a display entity.
		if (level.method_66347(b.display()) instanceof class_8113 d) d.method_31472();
		// Sends -1 for both halves to clear the crack overlay that bash set.
		level.method_8517(progressId(lower), lower, -1);
		level.method_8517(progressId(lower.method_10084()), lower.method_10084(), -1);
		dirty = true;
	}

// ---- tick ----

	public static void tick(MinecraftServer server) {
		class_3218 level = server.method_30002();
		long now = server.method_3780();

		// Between games: clean up once if anything is left over, remove tagged stray displays
		// every 200 ticks, and keep clients in sync every 40.
		if (!ManiacManager.gameActive(server)) {
			if (activeSince >= 0 || !barricades.isEmpty() || !broken.isEmpty()) reset(level);
			if (now % 200 == 0) sweep(level);
			if (now % 40 == 0) sync(server);
			return;
		}
		if (activeSince < 0) activeSince = now;

		// Props are handed out once per game, 40 ticks after it was first seen active.
		if (!propsGiven && now - activeSince >= 40) {
			propsGiven = true;
			giveProps(server);
		}

		// Drops holds of players who are offline or whose gap has passed; a hold that ended before
		// completing also clears the player's bar. Done holds are kept without a bar until their
		// gap passes.
		holds.entrySet().removeIf(e -> {
			class_3222 p = server.method_3760().method_14602(e.getKey());
			Hold h = e.getValue();
			if (p == null) return true;
			if (now - h.last() > HOLD_GAP) {
				if (!h.done()) sendHold(p, null, 0);
				return true;
			}
			if (h.done()) return false;
			int need = h.remove() ? REMOVE_TICKS : PLACE_TICKS;
			// Fraction of the need reached, capped at 1, e.g. 20 of 40 ticks gives 0.5.
			float frac = Math.min(1, (float) (now - h.start()) / need);
			sendHold(p, h.remove() ? "снимаю доски…" : "подпираю дверь…", frac);
			// While wedging, plays a sound every 10 ticks, at 5, 15, 25 and so on ticks in.
			if (!h.remove() && (now - h.start()) % 10 == 5) {
				ManiacSounds.at(level, class_243.method_24953(h.lower().method_10084()), null,
						class_3417.field_14808, 0.5f, 0.9f + level.method_8409().method_43057() * 0.2f);
			}
			return false;
		});

		bash(level, now);
		if (dirty || now % 40 == 0) sync(server);
	}

	private static void bash(class_3218 level, long now) {
		class_1632 mob = ManiacManager.active();
		if (mob == null || barricades.isEmpty()) return;

		Iterator<Barricade> it = barricades.values().iterator();
		while (it.hasNext()) {
			Barricade b = it.next();
			class_243 c = class_243.method_24955(b.lower());
			double dx = mob.method_23317() - c.field_1352, dz = mob.method_23321() - c.field_1350;
			// Close means within 1.8 blocks horizontally (1.8 squared is 3.24) and less than 1.5
			// vertically.
			boolean close = dx * dx + dz * dz < 3.24 && Math.abs(mob.method_23318() - c.field_1351) < 1.5;
			Bash bash = bashes.get(b.lower());
			// Only while his path leads through the door.
			if (close && heading(mob, b.lower())) {
				// First contact waits 8 ticks before the first hit, and later hits come every
				// BASH_EVERY ticks.
				if (bash == null) {
					bash = new Bash();
					bash.nextHit = now + 8;
					bashes.put(b.lower(), bash);
				}
				bash.lastSeen = now;
				mob.method_5988().method_20248(c.field_1352, c.field_1351 + 1.2, c.field_1350);
				// Keeps the mob looking at the door between hits.
				if (now < bash.nextHit) continue;
				bash.nextHit = now + BASH_EVERY;

				bash.hits++;
				mob.method_6104(class_1268.field_5808);
				level.method_20290(1019, b.lower(), 0);
				level.method_20290(1019, b.lower().method_10084(), 0);
				level.method_65096(new class_2388(class_2398.field_11217,
						class_2246.field_9975.method_9564()), b.centre().field_1352, b.centre().field_1351, b.centre().field_1350,
						12, 0.3, 0.6, 0.3, 0.05);
				// Maps hits to crack stages 0 to 9: hits 1 to 4 give stages 2, 4, 6 and 8, and hit
				// 5 would give 10, capped to 9.
				int stage = Math.min(9, bash.hits * 10 / BASH_HITS);
				level.method_8517(progressId(b.lower()), b.lower(), stage);
				level.method_8517(progressId(b.lower().method_10084()), b.lower().method_10084(), stage);
				if (ManiacManager.config().debug) {
					JalvifenManiac.LOGGER.info("[barricade] hit {} at {}",
							bash.hits, b.lower().method_23854());
				}
				if (bash.hits >= BASH_HITS) {
					// Removed through the iterator because the loop is iterating over the
					// barricades map.
					it.remove();
					bashes.remove(b.lower());
					breakDoor(level, b);
				}
			} else if (bash != null && now - bash.lastSeen > 200) {
				bashes.remove(b.lower());
			}
		}
	}

	/** True if one of the next few path nodes passes through the door. */
	private static boolean heading(class_1632 mob, class_2338 lower) {
		// With no path, or a finished path, the mob is not heading through any door.
		class_11 path = mob.method_5942().method_6345();
		if (path == null || path.method_46()) return false;
		// Scans from one node before the current index to at most four nodes ahead, matching X and
		// Z exactly and Y within one block.
		int from = path.method_39(), to = Math.min(path.method_38(), from + 4);
		for (int i = Math.max(0, from - 1); i < to; i++) {
			class_9 n = path.method_40(i);
			if (n.field_40 == lower.method_10263() && n.field_38 == lower.method_10260() && Math.abs(n.field_39 - lower.method_10264()) <= 1) return true;
		}
		return false;
	}

	/**
	 * The wedge and crack overlays are always cleared, but the blocks are only removed and
	 * recorded when the lower block is still a door.
	 */
	private static void breakDoor(class_3218 level, Barricade b) {
		class_2338 lower = b.lower(), upper = lower.method_10084();
		if (level.method_66347(b.display()) instanceof class_8113 d) d.method_31472();
		level.method_8517(progressId(lower), lower, -1);
		level.method_8517(progressId(upper), upper, -1);

		// States are read before the blocks are replaced, so Broken can restore the exact door.
		class_2680 ls = level.method_8320(lower), us = level.method_8320(upper);
		if (ls.method_26204() instanceof class_2323) {
			broken.add(new Broken(lower, ls, us));
			int flags = 50;
			level.method_8652(upper, class_2246.field_10124.method_9564(), flags);
			level.method_8652(lower, class_2246.field_10124.method_9564(), flags);
			level.method_20290(2001, lower, class_2248.method_9507(ls));
			level.method_20290(2001, upper, class_2248.method_9507(us));
		}
		level.method_20290(1021, lower, 0);
		ManiacSounds.at(level, class_243.method_24953(upper), null, class_3417.field_14742, 2f, 0.8f);
		dirty = true;
		JalvifenManiac.LOGGER.info("[barricade] maniac broke the door at {}", lower.method_23854());
	}

	/**
	 * Counts online doctors first, because the amount per player depends on how many there are.
	 */
	private static void giveProps(MinecraftServer server) {
		List<class_3222> doctors = new ArrayList<>();
		for (class_3222 p : server.method_3760().method_14571()) {
			if (ManiacManager.isDoctor(p)) doctors.add(p);
		}
		// A lone doctor gets two props.
		int each = doctors.size() == 1 ? 2 : 1;
		for (class_3222 p : doctors) {
			class_1799 stack = createProp();
			stack.method_7939(each);
			if (!p.method_31548().method_7394(stack)) p.method_7328(stack, false);
		}
	}

	private static void reset(class_3218 level) {
		// Iterates over a copy of the keys, since remove changes barricades.
		for (class_2338 lower : new ArrayList<>(barricades.keySet())) remove(level, lower);
		// Restore the doors the maniac broke.
		int flags = 18;
		// A door is rebuilt only where the spot is still empty, so blocks placed there in the
		// meantime are kept.
		for (Broken b : broken) {
			if (level.method_8320(b.lower()).method_26215()) level.method_8652(b.lower(), b.lowerState(), flags);
			if (level.method_8320(b.lower().method_10084()).method_26215()) level.method_8652(b.lower().method_10084(), b.upperState(), flags);
		}
		broken.clear();
		bashes.clear();
		holds.clear();
		activeSince = -1;
		propsGiven = false;
		dirty = true;
	}

	/**
	 * Removes tagged displays inside the configured bounds, including ones the map no longer
	 * tracks.
	 */
	private static void sweep(class_3218 level) {
		for (class_8113.class_8122 d : level.method_18023(
				class_1299.field_42456, ManiacManager.config().bounds(),
				e -> e.method_5752().contains(TAG))) {
			d.method_31472();
		}
	}

	/** Breaking-progress id built from the low 24 bits of the position. */
	private static int progressId(class_2338 pos) {
		// ORs a fixed high-bit constant with the low 24 bits of the packed position, so each block
		// gets a steady id that clears with the same value.
		return 0x7b000000 | (int) (pos.method_10063() & 0xFFFFFF);
	}

// ---- client HUD ----

	private static void sendHold(class_3222 p, String label, float frac) {
		// Clients that accept the StashState payload get a HUD bar; a null label hides it. Other
		// clients get an action-bar text only while there is progress.
		if (ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) {
			ServerPlayNetworking.send(p, label == null
					? new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, "")
					: new PsihNet.StashState(true, frac, Integer.MIN_VALUE, 0, label));
		} else if (label != null) {
			// Five-cell text bar, e.g. frac 0.5 gives (int) 2.5 + 1 = 3 full cells and 2 empty;
			// frac 1 is capped at 5.
			int done = Math.min(5, (int) (frac * 5) + 1);
			p.method_7353(class_2561.method_43470((label.startsWith("снима") ? "Снимаю доски " : "Подпираю ")
					+ "■".repeat(done) + "□".repeat(5 - done)).method_27692(class_124.field_1080), true);
		}
	}

	private static void sync(MinecraftServer server) {
		// dirty is cleared first, and every player who accepts the payload gets the same snapshot
		// of the wedged lower halves.
		dirty = false;
		PsihNet.Barricaded payload = new PsihNet.Barricaded(new ArrayList<>(barricades.keySet()));
		for (class_3222 p : server.method_3760().method_14571()) {
			if (ServerPlayNetworking.canSend(p, PsihNet.Barricaded.TYPE)) {
				ServerPlayNetworking.send(p, payload);
			}
		}
	}

	private Barricades() { }
}
