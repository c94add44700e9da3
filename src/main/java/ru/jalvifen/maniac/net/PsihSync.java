/*
 * Pushes game state from the server to clients that can receive the mod's channels, using the
 * server tick counter to stagger the work. Each pass reads live server state, except for three
 * static fields: the last seen round number and the key and ingredient bitmasks. The masks are
 * filled by scanning doctors' inventories and by adding ExitScene lab bits. RoundEvents reads them
 * through keys() and ingredients() when it builds a round-end event.
 */
package ru.jalvifen.maniac.net;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1632;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_266;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8150;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.Escape;
import ru.jalvifen.maniac.ExitScene;
import ru.jalvifen.maniac.ManiacBrain;
import ru.jalvifen.maniac.ManiacManager;
import ru.jalvifen.maniac.PlayerNoise;
import ru.jalvifen.maniac.WorldPatch;

/**
 * Periodic state push to clients that have the mod; players without it receive nothing.
 */
public final class PsihSync {
	/** Index in this list = ingredient bit. */
	public static final List<class_1792> INGREDIENTS = List.of(
			class_1802.field_8711, class_1802.field_8597, class_1802.field_8071,
			class_1802.field_42695, class_1802.field_8479, class_1802.field_8323);

	/**
	 * Distance in blocks at which closeness reaches zero: at 7 blocks closeness is 1 - 7/14 = 0.5,
	 * and at 14 or more it is clamped to 0.
	 */
	private static final double NEAR_RANGE = 14.0;
	/**
	 * Number of key bits: scan checks the entries key1 through key8, and key k sets bit k-1.
	 */
	private static final int KEYS = 8;
	/** Clients without the key-ring channel only get doors with a key index below this. */
	private static final int OLD_KEYS = 7;

	/**
	 * Round seen at the last 10-tick pass; MIN_VALUE differs from the 0 that score returns for a
	 * missing objective or entry, so the first pass resets the masks.
	 */
	private static int round = Integer.MIN_VALUE;
	/**
	 * Masks only gain bits between resets, so an item that leaves an inventory keeps its bit until
	 * the round changes.
	 */
	private static int keys;
	private static int ingredients;

	private PsihSync() {
	}

	/**
	 * Sends the stealth meter every 2 ticks, the threat every 5, the game state every 10 and
	 * the doors every 40. Keys and ingredients are reset when the round changes or no game runs.
	 */
	public static void tick(MinecraftServer server) {
		int t = server.method_3780();
		if (t % 2 == 0) {
			sendStealth(server);
		}
		// Everything below runs only on multiples of 5, so the later % 10 and % 40 checks fire on
		// ticks divisible by 10 and by 40.
		if (t % 5 != 0) return;
		// A client counts as modded if it can receive the Threat channel; this same list decides
		// who gets game state and doors.
		List<class_3222> modded = new ArrayList<>();
		for (class_3222 p : server.method_3760().method_14571()) {
			if (ServerPlayNetworking.canSend(p, PsihNet.Threat.TYPE)) {
				modded.add(p);
			}
		}
		boolean active = ManiacManager.gameActive(server);
		// RoundEvents samples the maniac state at this 5-tick rate, and it runs even when no
		// modded player is online.
		RoundEvents.tick(server, active);
		for (class_3222 p : modded) {
			ServerPlayNetworking.send(p, threatFor(p, active));
		}
		if (t % 10 != 0) return;
		int currentRound = score(server, "psih", "$round");
		if (currentRound != round || !active) {
			round = currentRound;
			keys = 0;
			ingredients = 0;
		}
		List<class_3222> doctors = new ArrayList<>();
		for (class_3222 p : server.method_3760().method_14571()) {
			if (ManiacManager.isDoctor(p)) {
				doctors.add(p);
			}
		}
		if (active) {
			for (class_3222 d : doctors) {
				scan(d.method_31548());
			}
		}
		int lab = 0;
		if (active) {
			// lab holds only this pass's ExitScene bits, while ingredients keeps them once they
			// are merged.
			lab = ExitScene.applied();
			ingredients |= lab;
		}
		boolean serum = active && Escape.isOpen();
		// The masks are already updated here, so they keep growing even with no modded player
		// online.
		if (modded.isEmpty()) return;
		if (t % 40 == 0) {
			sendDoors(server, modded, active);
		}
		for (class_3222 p : modded) {
			// partner ends as the last doctor in list order other than p; with no such doctor the
			// packet carries an empty name and 0.
			class_3222 partner = null;
			for (class_3222 d : doctors) {
				if (d != p) {
					partner = d;
				}
			}
			ServerPlayNetworking.send(p, new PsihNet.GameState(
					active && ManiacManager.isDoctor(p),
					keys, ingredients, lab, serum,
					partner == null ? "" : partner.method_5820(),
					partner == null ? 0f : partner.method_6032()));
		}
	}

	/**
	 * Sends the door markers found in the game bounds and the number of keys to modded clients.
	 */
	private static void sendDoors(MinecraftServer server, List<class_3222> modded, boolean active) {
		List<PsihNet.Door> doors = new ArrayList<>();
		if (active) {
			class_3218 level = server.method_30002();
			// Only entities of this type inside the configured game bounds that pass the size
			// check above 0.01 are searched for door tags.
			for (class_8150 box : level.method_18023(class_1299.field_42623,
					ManiacManager.config().bounds(), e -> e.method_17681() > 0.01F)) {
				for (String tag : box.method_5752()) {
					// Only tags door1 to door8 count; the digit becomes a zero-based key index, so
					// door3 gives key 2, while door9 or door10 is skipped.
					if (tag.length() == 5 && tag.startsWith("door")
							&& tag.charAt(4) >= '1' && tag.charAt(4) <= '8') {
						doors.add(new PsihNet.Door((byte) (tag.charAt(4) - '1'),
								(float) box.method_23317(), (float) box.method_23318(),
								(float) box.method_23321()));
					}
				}
			}
		}
		PsihNet.Doors all = new PsihNet.Doors(doors);
		PsihNet.Doors old = new PsihNet.Doors(doors.stream().filter(d -> d.key() < OLD_KEYS).toList());
		// The ring holds 8 keys only when the FLOOR3 patch is present, otherwise 7.
		PsihNet.KeyRing ring = new PsihNet.KeyRing(WorldPatch.has(WorldPatch.FLOOR3) ? KEYS : OLD_KEYS);
		for (class_3222 p : modded) {
			boolean knows = ServerPlayNetworking.canSend(p, PsihNet.KeyRing.TYPE);
			if (knows) {
				ServerPlayNetworking.send(p, ring);
			}
			if (ServerPlayNetworking.canSend(p, PsihNet.Doors.TYPE)) {
				// The full door list goes only to clients that also know the key ring; the rest
				// get the filtered list without door8.
				ServerPlayNetworking.send(p, knows ? all : old);
			}
		}
	}

	static int keys() {
		return keys;
	}

	static int ingredients() {
		return ingredients;
	}

	/**
	 * Sends the noise and awareness meter to doctors during a round; everyone else gets a
	 * zeroed packet.
	 */
	private static void sendStealth(MinecraftServer server) {
		boolean active = ManiacManager.gameActive(server);
		ManiacBrain brain = ManiacManager.brain();
		for (class_3222 p : server.method_3760().method_14571()) {
			if (!ServerPlayNetworking.canSend(p, PsihNet.Stealth.TYPE)) continue;
			if (active && ManiacManager.isDoctor(p)) {
				float aware = brain == null ? 0f : brain.awareness(p);
				boolean suspicious = brain != null && brain.suspects(p);
				ServerPlayNetworking.send(p, new PsihNet.Stealth(PlayerNoise.level(p), aware, suspicious));
			} else {
				ServerPlayNetworking.send(p, new PsihNet.Stealth(0f, 0f, false));
			}
		}
	}

	/** What the {@link PsihNet.Threat} packet should say for this player right now. */
	private static PsihNet.Threat threatFor(class_3222 p, boolean active) {
		ManiacBrain brain = ManiacManager.brain();
		class_1632 mob = ManiacManager.active();
		// A zero threat with state byte -1 is sent when no game runs, there is no brain or maniac,
		// or the identity check between the maniac and the player fails.
		if (!active || brain == null || mob == null || mob.method_73183() != p.method_51469()) {
			return new PsihNet.Threat((byte) 0, 0f, (byte) -1);
		}
		ManiacBrain.State state = brain.state();
		// The ordinal is sent as the state id, so reordering ManiacBrain.State changes what
		// clients receive.
		byte stateId = (byte) state.ordinal();
		if (state == ManiacBrain.State.DORMANT || state == ManiacBrain.State.VANISHED
				|| state == ManiacBrain.State.CURED || state == ManiacBrain.State.IDLE) {
			return new PsihNet.Threat((byte) 0, 0f, stateId);
		}
		if (state == ManiacBrain.State.DISGUISE) {
			// A disguised maniac is reported as patrolling, with no threat
			return new PsihNet.Threat((byte) 0, 0f, (byte) ManiacBrain.State.PATROL.ordinal());
		}
		double d = p.method_5739(mob);
		float closeness = (float) Math.max(0, 1 - d / NEAR_RANGE);
		// A stunned maniac within 28 blocks gives level 3 even beyond NEAR_RANGE, where closeness
		// is already 0.
		if (state == ManiacBrain.State.STUNNED && d < 28) {
			return new PsihNet.Threat((byte) 3, closeness, stateId);
		}
		boolean hunted = (state == ManiacBrain.State.CHASE || state == ManiacBrain.State.ATTACK
				|| state == ManiacBrain.State.RECOVER) && brain.target() == p;
		if (hunted) {
			// The hunted target sees at least 0.35: at 10 blocks closeness is about 0.29, which is
			// raised to 0.35.
			return new PsihNet.Threat((byte) 2, Math.max(closeness, 0.35f), stateId);
		}
		// Otherwise the level is 1 inside 14 blocks and 0 beyond.
		return new PsihNet.Threat((byte) (closeness > 0 ? 1 : 0), closeness, stateId);
	}

	private static void scan(class_1263 inv) {
		for (int i = 0; i < inv.method_5439(); i++) {
			class_1799 stack = inv.method_5438(i);
			if (stack.method_7960()) continue;
			ingredients |= ingredientBit(stack);
			class_9279 data = stack.method_58694(class_9334.field_49628);
			if (data != null) {
				class_2487 tag = data.method_57461();
				// If key3 is present it sets 1 << 2 = 4; only the presence of the entry is
				// checked, not its value.
				for (int k = 1; k <= KEYS; k++) {
					if (tag.method_10545("key" + k)) {
						keys |= 1 << (k - 1);
					}
				}
			}
		}
	}

	private static int ingredientBit(class_1799 stack) {
		int i = INGREDIENTS.indexOf(stack.method_7909());
		// Items not in INGREDIENTS give 0; the fourth item in the list gives 1 << 3 = 8.
		return i < 0 ? 0 : 1 << i;
	}

	private static int score(MinecraftServer server, String objective, String holder) {
		class_266 obj = server.method_3845().method_1170(objective);
		if (obj == null) return 0;
		class_9013 info = server.method_3845().method_55430(class_9015.method_55422(holder), obj);
		// A missing objective or entry reads as 0.
		return info == null ? 0 : info.method_55397();
	}

	/** Asks the client to open the given screen; false if the player has no mod. */
	public static boolean openScreen(class_3222 p, String screen) {
		if (!ServerPlayNetworking.canSend(p, PsihNet.OpenScreen.TYPE)) return false;
		ServerPlayNetworking.send(p, new PsihNet.OpenScreen(screen));
		return true;
	}
}
