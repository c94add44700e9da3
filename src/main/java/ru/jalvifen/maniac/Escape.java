package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2551;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2750;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_8242;
import net.minecraft.server.MinecraftServer;

/**
 * The main exit. It stays sealed with barriers until {@link #open} is
 * called, which swaps in open doors and makes noise at the gate.
 *
 * <p>A Doctor who reaches the area beyond the open gate escapes and
 * becomes a spectator. Once no Doctor is left in the level, the Doctors
 * win.
 */
public final class Escape {
	/**
	 * Static holder only; never instantiated.
	 */
	private Escape() {
	}

	/** The two exit doors. */
	private static final List<class_2338> DOORS = List.of(new class_2338(52, 1, 43), new class_2338(54, 1, 43));
	/** The doorway span in the wall (x 52–54, y 1–3) at the door plane. */
	private static final List<class_2338> DOORWAY = cube(52, 54, 1, 3, 43);
	/**
	 * The same 3×3 span one block further out, at z 42. Reset fills it with barriers and open
	 * clears it, and onUse reads its first block to tell a sealed gate on the client.
	 */
	private static final List<class_2338> OUTER = cube(52, 54, 1, 3, 42);
	/** Console container, emptied and sealed on reset. */
	private static final class_2338 CONSOLE = new class_2338(49, 1, 44);
	/** Heap spots; the heap blocks left there are cleared on reset. */
	private static final List<class_2338> HEAP = List.of(new class_2338(54, 1, 40), new class_2338(53, 1, 41),
			new class_2338(55, 1, 41), new class_2338(55, 2, 41), new class_2338(54, 1, 42));
	/** Sign spot above the heap, cleared on reset. */
	private static final class_2338 HEAP_SIGN = new class_2338(54, 2, 40);

	/** Wall signs to (re)paint on reset: spot, sign block, line 2, line 3. */
	private record Sign(class_2338 pos, class_2248 block, String line2, String line3) {
	}

	/**
	 * Each sign is rewritten only where its block, facing, text or final flag differs, so repeated
	 * resets leave matching signs alone.
	 */
	private static final List<Sign> SIGNS = List.of(new Sign(new class_2338(53, 4, 44), class_2246.field_42736, "ВЫХОД", ""),
			new Sign(new class_2338(49, 3, 44), class_2246.field_54721, "ПУЛЬТ", "ОХРАНЫ"),
			new Sign(new class_2338(50, 3, 44), class_2246.field_54721, "ЩИТОК", "ПИТАНИЯ ВОРОТ"),
			new Sign(new class_2338(55, 3, 44), class_2246.field_54721, "КОНТРОЛЬ", "ДОСТУПА"));
	/** The area beyond the gate; a Doctor inside it has escaped. */
	private static final class_238 OUTSIDE = new class_238(49.5, -1, 30, 57.5, 5, 41.9);

	/**
	 * Added to a Doctor who escapes, at the same moment the "doctor" tag is removed.
	 */
	public static final String ESCAPED_TAG = "escaped";

	/**
	 * Set by open, cleared by reset, read by tick and onUse.
	 */
	private static boolean open;

	/**
	 * Lists one z plane row by row, lowest y first, with both ranges inclusive: cube(52, 54, 1, 3,
	 * z) yields 9 positions. The returned list is immutable.
	 */
	private static List<class_2338> cube(int x0, int x1, int y0, int y1, int z) {
		List<class_2338> out = new ArrayList<>();
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				out.add(new class_2338(x, y, z));
			}
		}
		return List.copyOf(out);
	}

	public static boolean isOpen() {
		return open;
	}

	public static void tick(MinecraftServer server) {
		// Nothing is checked while the gate is sealed or between rounds.
		if (!open || !ManiacManager.gameActive(server)) {
			return;
		}
		class_3218 level = server.method_30002();
		for (class_3222 p : level.method_18456()) {
			// Only Doctors count. escaped removes the doctor tag, so each player is handled once.
			if (ManiacManager.isDoctor(p) && OUTSIDE.method_1006(p.method_73189())) {
				escaped(server, p);
			}
		}
	}

	/** Opens the gate, plays the door sound and makes noise at the gate. */
	static void open(class_3218 level) {
		open = true;
		for (class_2338 pos : DOORWAY) {
			// Empties the whole doorway first, so the door halves placed next land on air.
			level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
		}
		for (class_2338 pos : DOORS) {
			// The door at x 52 takes one hinge side and the door at x 54 the other, so the pair
			// opens as a mirrored double door.
			class_2750 hinge = pos.method_10263() < 53 ? class_2750.field_12586 : class_2750.field_12588;
			class_2680 door = class_2246.field_10403.method_9564()
					.method_11657(class_2323.field_10938, class_2350.field_11035)
					.method_11657(class_2323.field_10941, hinge)
					.method_11657(class_2323.field_10945, true);
			// Lower half at the door spot, upper half one block up. Both halves share the same
			// facing, hinge and open state.
			level.method_8652(pos, door.method_11657(class_2323.field_10946, class_2756.field_12607),
					3);
			level.method_8652(pos.method_10084(),
					door.method_11657(class_2323.field_10946, class_2756.field_12609),
					3);
		}
		for (class_2338 pos : OUTER) {
			level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
		}
		level.method_8396(null, DOORS.get(0), class_3417.field_14664, class_3419.field_15245, 1.0f, 0.7f);
		level.method_8396(null, DOORS.get(1), class_3417.field_14664, class_3419.field_15245, 1.0f, 0.8f);
		ManiacManager.addNoise(level, ExitScene.GATE, 40.0);
		class_2561 msg = class_2561.method_43470("Главный выход открыт! Бегите — маньяк слышал сирену.")
				.method_27692(class_124.field_1060);
		for (class_3222 p : level.method_18456()) {
			p.method_7353(msg, false);
		}
		JalvifenManiac.LOGGER.info("[escape] exit opened");
	}

	private static void escaped(MinecraftServer server, class_3222 p) {
		// Dropping the doctor tag first means this player fails isDoctor from now on. tick won't
		// catch them again, and the win check below doesn't count them.
		p.method_5738("doctor");
		p.method_5780(ESCAPED_TAG);
		Hiding.exit(p, true); // leave any hiding spot
		p.method_7336(class_1934.field_9219);
		class_3218 level = server.method_30002();
		level.method_8396(null, p.method_24515(), class_3417.field_15195, class_3419.field_15248, 1.0f, 1.0f);
		class_2561 msg = class_2561.method_43470(p.method_5820() + " выбрался из корпуса!")
				.method_27692(class_124.field_1060);
		for (class_3222 sp : level.method_18456()) {
			sp.method_7353(msg, false);
		}
		p.method_7353(class_2561.method_43470("Вы выбрались. Теперь можно только смотреть.")
				.method_27692(class_124.field_1080), true);
		JalvifenManiac.LOGGER.info("[escape] {} escaped", p.method_5820());
		// The Doctors win once no Doctor is left in the level.
		for (class_3222 sp : level.method_18456()) {
			if (ManiacManager.isDoctor(sp)) {
				// Any Doctor still in the level ends the check, so the win function runs only once
				// none is left.
				return;
			}
		}
		JalvifenManiac.runFunction(server, null, "example:doctor_win");
	}

	/** Seals the gate again, clears the heap and console and repaints the signs. */
	public static void reset(class_3218 level) {
		open = false;
		// Clears the spot only when it holds that one block type; anything else there stays.
		if (level.method_8320(HEAP_SIGN).method_27852(class_2246.field_10121)) {
			level.method_8652(HEAP_SIGN, class_2246.field_10124.method_9564(), 3);
		}
		for (class_2338 pos : HEAP) {
			// Only heap blocks are removed; other blocks on these spots are kept.
			if (level.method_8320(pos).method_27852(class_2246.field_10253)) {
				level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
			}
		}
		// Empties the container before its block is replaced by a barrier.
		if (level.method_8321(CONSOLE) instanceof class_1263 c) {
			c.method_5448();
		}
		barrier(level, CONSOLE);
		for (class_2338 pos : DOORWAY) {
			barrier(level, pos);
		}
		for (class_2338 pos : OUTER) {
			barrier(level, pos);
		}
		// re-mark the signs: text and facing direction
		for (Sign s : SIGNS) {
			sign(level, s);
		}
		ExitScene.reset(level);
	}

	private static void barrier(class_3218 level, class_2338 pos) {
		// Skips the write when a barrier is already there, so repeated resets make no block
		// updates.
		if (!level.method_8320(pos).method_27852(class_2246.field_10499)) {
			level.method_8652(pos, class_2246.field_10499.method_9564(), 3);
		}
	}

	private static void sign(class_3218 level, Sign s) {
		// Every sign faces the same direction. A sign of another type or facing is replaced.
		class_2680 want = s.block().method_9564().method_11657(class_2551.field_11726, class_2350.field_11035);
		if (!level.method_8320(s.pos()).equals(want)) {
			level.method_8652(s.pos(), want, 3);
		}
		// Text needs the block entity; without one, only the block state is set.
		if (!(level.method_8321(s.pos()) instanceof class_2625 sign)) {
			return;
		}
		var front = sign.method_49853();
		// Only lines 2 and 3 (indices 1 and 2) are compared. The front text is rebuilt only on a
		// mismatch.
		if (!front.method_49859(1, false).getString().equals(s.line2())
				|| !front.method_49859(2, false).getString().equals(s.line3())) {
			sign.method_49840(new class_8242().method_49857(1, class_2561.method_43470(s.line2()))
					.method_49857(2, class_2561.method_43470(s.line3())), true);
		}
		if (!sign.method_49855()) {
			sign.method_49849(true);
		}
	}

	/** Either half of either exit door. */
	static boolean isDoor(class_2338 pos) {
		for (class_2338 d : DOORS) {
			// Each door takes its own spot and the block above it.
			if (pos.equals(d) || pos.equals(d.method_10084())) {
				return true;
			}
		}
		return false;
	}

	/** A sealed-door notice instead of a mysterious unbreakable wall. */
	public static class_1269 onUse(class_1657 player, class_1937 level, class_3965 hit) {
		// Clicks on anything but a door block pass through untouched.
		if (player.method_68878() || !isDoor(hit.method_17777())) {
			return class_1269.field_5811;
		}
		// On the client the answer comes from the world blocks, not from the open flag.
		if (level.method_8608()) {
			// barriers in the outer span mean the gate is still sealed
			return level.method_8320(OUTER.get(0)).method_27852(class_2246.field_10499)
					? class_1269.field_5812
					: class_1269.field_5811;
		}
		if (open) {
			return class_1269.field_5811; // the open door handles the click itself
		}
		if (player instanceof class_3222 sp) {
			sp.method_7353(class_2561.method_43470("Заперто. Выход за ставней — откройте её инструментами")
					.method_27692(class_124.field_1080), true);
		}
		// A sealed door consumes the click once the notice has been shown.
		return class_1269.field_5814;
	}
}
