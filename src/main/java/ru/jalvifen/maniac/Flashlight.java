package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_6089;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The flashlight is an item tagged "psih_flashlight", toggled on use.
 *
 * <p>While on, it drains a battery whose size is a config value; a dry
 * battery switches it off until it is recharged.
 *
 * <p>For clients without dynamic lights the beam is lit with temporary
 * light blocks that follow it and are removed when it moves. The ids of
 * all beam holders, including a lit disguised Maniac, are sent to
 * clients (see {@link PsihNet}).
 */
public final class Flashlight {
	/**
	 * Custom-data key that marks an item as a flashlight; is reads the same key.
	 */
	public static final String TAG = "psih_flashlight";
	/**
	 * Beam reach in blocks for the ray cast in beamEnd.
	 */
	private static final int RANGE = 18;
	/**
	 * The beam work runs every second server tick, and each run drains this many ticks of charge,
	 * so the drain matches real time.
	 */
	private static final int UPDATE_EVERY = 2;
	/**
	 * Light blocks are placed only within 40 blocks of a viewer who needs them. The distance is
	 * compared squared in seenBy.
	 */
	private static final double BLOCK_VIEW = 40.0;
	/**
	 * Remaining charge per player, in ticks. Entries outlive rounds and are refilled when a round
	 * starts.
	 */
	private static final Map<UUID, Integer> charge = new HashMap<>();
	private static final Set<UUID> on = new HashSet<>();
	/**
	 * Light blocks this class placed, with their levels. apply and clear only ever remove these.
	 */
	private static final Map<class_2338, Integer> placed = new HashMap<>();
	/**
	 * Game state on the previous tick, used to catch a round starting or ending.
	 */
	private static boolean wasActive;

	private Flashlight() {
	}

	public static int maxCharge() {
		// Floors the configured battery at 20 ticks, so a zero or negative setting can't make
		// charge() divide by zero.
		return Math.max(20, ManiacManager.config().flashlightChargeTicks);
	}

	public static class_1799 create() {
		class_1799 stack = new class_1799(class_1802.field_8600);
		class_2487 tag = new class_2487();
		tag.method_10556(TAG, true);
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
		stack.method_57379(class_9334.field_54199, PsihNet.id("flashlight"));
		stack.method_57379(class_9334.field_50239, class_2561.method_43470("Фонарик"));
		stack.method_57379(class_9334.field_50071, 1);
		return stack;
	}

	public static boolean is(class_1799 stack) {
		class_9279 data = stack.method_58694(class_9334.field_49628);
		return data != null && data.method_57461().method_68566(TAG, false);
	}

	public static void give(class_3222 player) {
		// Removes every flashlight already in the inventory, so give never leaves the player with
		// two.
		for (int i = 0; i < player.method_31548().method_5439(); i++) {
			if (is(player.method_31548().method_5438(i))) {
				player.method_31548().method_5447(i, class_1799.field_8037);
			}
		}
		charge.put(player.method_5667(), maxCharge()); // a fresh flashlight starts full
		on.remove(player.method_5667());
		class_1799 stack = create();
		if (player.method_6047().method_7960()) {
			player.method_6122(class_1268.field_5808, stack);
		} else if (!player.method_31548().method_7394(stack)) {
			player.method_7328(stack, false); // no room in the inventory
		}
	}

	public static boolean isOn(class_3222 player) {
		// On counts only while a flashlight is held in either hand.
		return on.contains(player.method_5667()) && holding(player);
	}

	/** 1.0 full → 0.0 dry; 0 for players without a known charge. */
	public static float charge(class_3222 player) {
		// Clamps to 1 when stored charge exceeds a lowered maximum: 600 stored against a max of
		// 400 reads 1.0.
		return Math.min(1.0F, charge.getOrDefault(player.method_5667(), 0) / (float) maxCharge());
	}

	/** Whether the inventory holds a flashlight. */
	public static boolean carries(class_3222 player) {
		return player.method_31548().method_55753(Flashlight::is);
	}

	/** Refills to full and syncs the new level. */
	public static void recharge(class_3222 player) {
		charge.put(player.method_5667(), maxCharge());
		sync(player);
	}

	private static class_2561 dead(MinecraftServer server) {
		return class_2561.method_43470(ManiacManager.gameActive(server)
				? "Батарейка села — найдите новую"
				: "Батарейка села");
	}

	private static boolean holding(class_1657 player) {
		return is(player.method_6047()) || is(player.method_6079());
	}

	public static class_1269 onUse(class_1657 player, class_1268 hand) {
		if (!is(player.method_5998(hand))) {
			return class_1269.field_5811;
		}
		// an offhand flashlight only answers when the main hand is empty or holds one too
		if (hand == class_1268.field_5810 && !player.method_6047().method_7960() && !is(player.method_6047())) {
			return class_1269.field_5811;
		}
		if (player instanceof class_3222 sp) {
			java.util.UUID id = sp.method_5667();
			int now = sp.method_51469().method_8503().method_3780();
			// A second toggle within 6 ticks is ignored, so the main-hand and offhand events of
			// one click flip the light once. The -100 default lets a first-ever click through.
			if (now - lastToggle.getOrDefault(id, -100) < 6) {
				return class_1269.field_5812; // both hands of one click
			}
			lastToggle.put(id, now);
			int left = charge.getOrDefault(id, 0);
			// Switching off always works; only switching on needs charge.
			if (!on.contains(id) && left <= 0) {
				// a dry flashlight refuses and says why
				sp.method_7353(dead(sp.method_51469().method_8503()), true);
				sp.method_51469().method_8396(null, sp.method_24515(), class_3417.field_14962, class_3419.field_15248,
						0.35f, 0.6f);
				return class_1269.field_5812;
			}
			// remove returns true when the light was on, so nowOn is its negation.
			boolean nowOn = !on.remove(id);
			if (nowOn) {
				on.add(id);
			}
			sp.method_51469().method_8396(null, sp.method_24515(), class_3417.field_14962, class_3419.field_15248,
					0.4f, nowOn ? 1.8f : 1.5f);
			PlayerNoise.bump(sp, 0.12f); // the switch click is audible
			sync(sp);
			return class_1269.field_5812;
		}
		// client side: only a fresh press counts as a use
		return freshPress.getAsBoolean() ? class_1269.field_5812 : class_1269.field_5814;
	}

	/** Client-side press guard: held right clicks must not spam toggles. */
	public static BooleanSupplier freshPress = () -> true;

	public static void tick(MinecraftServer server) {
		boolean active = ManiacManager.gameActive(server);
		if (active != wasActive) {
			wasActive = active;
			on.clear(); // a round change switches every flashlight off
			if (active) {
				// Refills every player already known. A player not yet in the map stays at 0 until
				// give or recharge.
				charge.replaceAll((id, left) -> maxCharge());
			}
		}
		if (server.method_3780() % UPDATE_EVERY != 0) {
			return;
		}
		class_3218 level = server.method_30002();
		Map<class_2338, Integer> want = new HashMap<>();
		List<Integer> beams = new ArrayList<>();
		List<class_243> blockViewers = new ArrayList<>();
		for (class_3222 p : server.method_3760().method_14571()) {
			if (!dynamicLightClients.contains(p.method_5667()) && p.method_51469() == level) {
				blockViewers.add(p.method_73189()); // clients without dynamic lights need the light blocks
			}
		}
		for (class_3222 p : server.method_3760().method_14571()) {
			UUID id = p.method_5667();
			if (!on.contains(id)) {
				continue;
			}
			// A light that isn't held, or whose holder is a spectator, hidden or in another level,
			// keeps its on state but neither drains nor shines. Only death switches it off.
			if (!holding(p) || p.method_7325() || !p.method_5805() || Hiding.isHidden(p)
					|| p.method_51469() != level) {
				if (!p.method_5805()) {
					on.remove(id); // a dead hand cannot keep the flashlight burning
					sync(p);
				}
				continue;
			}
			// Example: 2 ticks left minus 2 gives 0, so the light dies on this pass.
			int left = charge.getOrDefault(id, 0) - UPDATE_EVERY;
			charge.put(id, Math.max(0, left));
			if (left <= 0) {
				on.remove(id); // dry: the beam dies this tick — announced once
				p.method_7353(dead(server), true);
				level.method_8396(null, p.method_24515(), class_3417.field_14962, class_3419.field_15248, 0.35f, 0.6f);
				sync(p);
				continue;
			}
			// a dying battery sputters: the beam blinks like a dying filament
			boolean dying = left < maxCharge() / 8;
			if (dying && p.method_59922().method_43057() < 0.12F) {
				continue;
			}
			beams.add(p.method_5628());
			// The id is sent to clients regardless; light blocks go only near a viewer that needs
			// them.
			if (seenBy(blockViewers, p.method_73189())) {
				beam(level, p, dying ? 9 : 13, want);
			}
			// Ticks here are already multiples of 2, so a check every 20 ticks still fires.
			if (server.method_3780() % 20 == 0) {
				sync(p); // periodic charge readout
			}
		}
		ManiacBrain brain = ManiacManager.brain();
		class_1632 mob = ManiacManager.active();
		// Only when the tracked brain drives the active mob in this level.
		if (brain != null && mob != null && brain.mob() == mob && mob.method_73183() == level
				&& brain.disguiseLit()) {
			beams.add(mob.method_5628()); // the disguised Maniac carries a lit flashlight too
			if (seenBy(blockViewers, mob.method_73189())) {
				beam(level, mob, 13, want);
			}
		}
		// Runs even when nothing is wanted, so stale light blocks get removed.
		apply(level, want);
		// Sent on every change, and every 40 ticks for clients that missed one.
		if (!beams.equals(lastBeams) || server.method_3780() % 40 == 0) {
			lastBeams = beams;
			PsihNet.Beams payload = new PsihNet.Beams(beams);
			for (class_3222 p : server.method_3760().method_14571()) {
				if (ServerPlayNetworking.canSend(p, PsihNet.Beams.TYPE)) {
					ServerPlayNetworking.send(p, payload);
				}
			}
		}
	}

	/**
	 * Tick of each player's last accepted toggle, for the 6-tick guard in onUse.
	 */
	private static final java.util.Map<java.util.UUID, Integer> lastToggle = new java.util.HashMap<>();

	private static boolean seenBy(List<class_243> viewers, class_243 at) {
		for (class_243 v : viewers) {
			if (v.method_1025(at) < BLOCK_VIEW * BLOCK_VIEW) {
				return true;
			}
		}
		return false;
	}

	/** UUIDs of clients with dynamic lights — they light their own beam. */
	private static final java.util.Set<java.util.UUID> dynamicLightClients = new java.util.HashSet<>();

	/** Clients with dynamic lights need no server light blocks. */
	public static void onCaps(class_3222 player, boolean dynamicLights) {
		if (dynamicLights) {
			dynamicLightClients.add(player.method_5667());
		} else {
			dynamicLightClients.remove(player.method_5667());
		}
	}

	public static void forget(class_3222 player) {
		dynamicLightClients.remove(player.method_5667());
	}

	/**
	 * Last beam list sent; compared by content to detect changes.
	 */
	private static java.util.List<Integer> lastBeams = java.util.List.of();

	/** Where a player's beam hits. */
	public static class_243 beamEnd(class_3222 p) {
		return beamEnd((class_1297) p);
	}

	/** Beam end for any entity: players and the Maniac both. */
	private static class_243 beamEnd(class_1297 e) {
		class_243 eye = e.method_33571();
		class_243 look = e.method_5828(1.0F);
		class_3965 hit = e.method_73183().method_17742(new class_3959(eye,
				eye.method_1019(look.method_1021(RANGE)), class_3959.class_3960.field_23142,
				class_3959.class_242.field_1348, e));
		// A miss ends at full range: 18 blocks along the look direction.
		return hit.method_17783() == class_239.class_240.field_1333
				? eye.method_1019(look.method_1021(RANGE))
				: hit.method_17784();
	}

	private static void beam(class_3218 level, class_1297 p, int spot,
			Map<class_2338, Integer> want) {
		class_243 eye = p.method_33571();
		class_243 look = p.method_5828(1.0F);
		class_243 end = beamEnd(p);
		double dist = end.method_1022(eye);
		// a bright spot 0.6 before the surface, dimming with distance
		class_243 spotAt = eye.method_1019(look.method_1021(Math.max(0.6, dist - 0.6)));
		// Loses 1 level per 4 blocks, clamped to 6..spot: spot 13 at 10 blocks gives 10.5,
		// truncated to 10.
		int fade = (int) class_3532.method_15350(spot - dist / 4.0, 6.0, spot);
		put(level, class_2338.method_49638(spotAt), fade, want);
		if (dist > 7.0) {
			// Beams longer than 7 blocks add a midpoint block of at least level 5.
			put(level, class_2338.method_49638(eye.method_1019(look.method_1021(dist / 2.0))), Math.max(5, fade - 4), want);
		}
		// A fixed level-6 block 1.5 ahead lights the holder's surroundings.
		put(level, class_2338.method_49638(eye.method_1019(look.method_1021(1.5))), 6, want);
	}

	private static void put(class_3218 level, class_2338 pos, int light, Map<class_2338, Integer> want) {
		class_2680 state = level.method_8320(pos);
		boolean ours = placed.containsKey(pos);
		// Light may only go into air or into a light block of our own.
		if (!state.method_26215() && !(ours && state.method_27852(class_2246.field_31037))) {
			return; // solid world block at the spot: the wall takes the light
		}
		// Overlapping beams keep the brighter level.
		want.merge(pos.method_10062(), light, Math::max);
	}

	private static void apply(class_3218 level, Map<class_2338, Integer> want) {
		Iterator<Map.Entry<class_2338, Integer>> it = placed.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<class_2338, Integer> e = it.next();
			// Unwanted blocks are removed before new ones are written.
			if (!want.containsKey(e.getKey())) {
				clear(level, e.getKey(), e.getValue());
				it.remove();
			}
		}
		for (Map.Entry<class_2338, Integer> e : want.entrySet()) {
			Integer had = placed.get(e.getKey());
			// Same level as before: no write.
			if (had != null && had.equals(e.getValue())) {
				continue;
			}
			// flags 2: send to clients, skip neighbour updates
			level.method_8652(e.getKey(),
					class_2246.field_31037.method_9564().method_11657(class_6089.field_31187, e.getValue()), 2);
			placed.put(e.getKey(), e.getValue());
		}
	}

	private static void clear(class_3218 level, class_2338 pos, int light) {
		class_2680 state = level.method_8320(pos);
		// Removes only a light block still at the recorded level, so anything placed there since
		// stays.
		if (state.method_27852(class_2246.field_31037)
				&& state.method_11654(class_6089.field_31187).intValue() == light) {
			level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
		}
	}

	public static void clearAll(MinecraftServer server) {
		class_3218 level = server.method_30002();
		// Also switches every flashlight off, but charges are kept.
		placed.forEach((pos, light) -> clear(level, pos, light));
		placed.clear();
		on.clear();
	}

	private static void sync(class_3222 p) {
		if (!ServerPlayNetworking.canSend(p, PsihNet.Flash.TYPE)) {
			return; // client without the mod: no HUD bar
		}
		ServerPlayNetworking.send(p, new PsihNet.Flash(on.contains(p.method_5667()), charge(p)));
	}
}
