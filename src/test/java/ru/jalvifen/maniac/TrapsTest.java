/*
 * Exercises snap traps in a live round. Each test opens a Round with two players, clears any
 * maniac, faces a player one way, sets a trap ahead of them with psihtrap and walks them onto it.
 * It then reads health, an attribute that is 0 while pinned, action-bar lines and network payloads
 * through onServer and Play. told counts exact repeats of a line, so the checks can tell whether a
 * press moved the bar on.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.PsihNet;

/** A snap trap catches a doctor who steps on it, hurts and pins them; jump presses free them. */
class TrapsTest {
	// How often the player was shown this line (a press shows the bar twice to a client without the mod).
	private static long told(class_3222 p, String line) {
		// Counts equal strings, so a bar frame shown twice counts 2; that is why the checks after
		// a counted press use > 0.
		return Play.messages(p).stream().filter(line::equals).count();
	}

	// Bob (without the mod) walks onto a trap set two blocks ahead of him: a heart of damage (trapDamage 2),
	// pinned (no walking, pulled back when he moves), the bar on his action bar; three jump presses at least
	// 10 ticks apart open the jaws, a press sooner than that is not counted.
	@Test
	void aTrapCatchesHurtsAndPinsADoctorAndJumpPressesFreeHim() {
		try (Round r = new Round("silence", "tr_a", "tr_b")) {
			class_3222 b = player("tr_b");
			console("psihmaniac despawn");
			// Facing yaw 0 (towards +z) puts the trap two blocks ahead at 76.5, 71.5, where the
			// next move lands him; result 1 is the count the command reported.
			console("player tr_b move 76.5 6 69.5");
			console("player tr_b look 0 0");
			assertEquals(1, result(console("psihtrap at tr_b")));
			console("player tr_b move 76.5 6 71.5");
			assertTrue(Play.waitFor(2, () -> Traps.caught(b)), "stepped on it");
			// Full health 20 less the 2 of trapDamage leaves 18.
			assertEquals(18.0F, onServer(b::method_6032));
			assertEquals(0.0, onServer(() -> b.method_45325(class_5134.field_23719)), 1e-9, "pinned");
			// The empty three-step bar: no press counted yet.
			assertEquals(1, told(b, "Капкан! Жмите пробел, чтобы вырваться □□□"));

			console("player tr_b move 77.5 6 72.5");
			console("wait 1");
			// After one tick he is back on the trap's 76.5, 71.5, although he moved a block
			// diagonally to 77.5, 72.5.
			class_243 at = onServer(b::method_73189);
			assertEquals(76.5, at.field_1352, 1e-6, "pulled back onto the trap");
			assertEquals(71.5, at.field_1350, 1e-6);

			// More than the 10-tick gap passes before the first press, so it counts.
			console("wait 12");
			console("player tr_b jump");
			assertTrue(told(b, "Капкан! Жмите пробел, чтобы вырваться ■□□") > 0);
			console("player tr_b jump");
			// This jump comes straight after the last one, well under 10 ticks, so the bar stays
			// at one filled step.
			assertEquals(0, told(b, "Капкан! Жмите пробел, чтобы вырваться ■■□"), "too soon after the last press");
			console("wait 10");
			console("player tr_b jump");
			assertTrue(told(b, "Капкан! Жмите пробел, чтобы вырваться ■■□") > 0);
			console("wait 10");
			// The third counted press opens the jaws: caught turns false and the release line is
			// shown once.
			console("player tr_b jump");
			assertFalse(onServer(() -> Traps.caught(b)));
			assertEquals(1, told(b, "Вырвались из капкана"));
			assertTrue(onServer(() -> b.method_45325(class_5134.field_23719) > 0), "walks again");
		}
	}

	// Alice has the mod: the snap comes as a Scare (kind 10 at the trap) and the bar as TrapState payloads.
	@Test
	void aDoctorWithTheModGetsTheTrapStateAndAScare() {
		try (Round r = new Round("silence", "tr_c", "tr_d")) {
			class_3222 c = player("tr_c");
			console("psihmaniac despawn");
			console("player tr_c move 70.5 6 69.5");
			console("player tr_c look 0 0");
			assertEquals(1, result(console("psihtrap at tr_c")));
			console("player tr_c move 70.5 6 71.5");
			assertTrue(Play.waitFor(2, () -> Traps.caught(c)));
			String scare = Play.last(c, PsihNet.Scare.class);
			// Only the kind, x and z are checked; the y in the middle of the string is left open.
			assertTrue(scare.startsWith("Scare[kind=10, x=70.5,") && scare.endsWith(", z=71.5]"), scare);
			// TrapState reads (caught, presses counted, presses needed); on the catch it is (true,
			// 0, 3).
			assertEquals(new PsihNet.TrapState(true, 0, 3).toString(), Play.last(c, PsihNet.TrapState.class));
			// Each press follows a 12-tick wait, so all three count and the payloads run 0, 1, 2
			// and then (false, 0, 0) on release.
			for (int i = 1; i <= 3; i++) {
				console("wait 12");
				console("player tr_c jump");
			}
			List<String> states = Play.payloads(c, PsihNet.TrapState.class);
			assertEquals(Stream.of(new PsihNet.TrapState(true, 0, 3), new PsihNet.TrapState(true, 1, 3),
				new PsihNet.TrapState(true, 2, 3), new PsihNet.TrapState(false, 0, 0)).map(String::valueOf).toList(), states);
			assertFalse(onServer(() -> Traps.caught(c)));
		}
	}

	// A trap never takes the last health point; only doctors in a round are caught, and the round's end
	// clears the traps and lets the caught go.
	@Test
	void aTrapNeverKillsAndTheRoundsEndClearsIt() {
		try (Round r = new Round("silence", "tr_e", "tr_f")) {
			class_3222 f = player("tr_f");
			console("psihmaniac despawn");
			onServer(() -> {
				// Health is set to 1, so the trap's 2 points of damage would reach the last point.
				f.method_6033(1.0F);
				return null;
			});
			console("player tr_f move 66.5 6 69.5");
			console("player tr_f look 0 0");
			assertEquals(1, result(console("psihtrap at tr_f")));
			console("player tr_f move 66.5 6 71.5");
			assertTrue(Play.waitFor(2, () -> Traps.caught(f)));
			assertEquals(1.0F, onServer(f::method_6032), "no damage on the last point");

			// A $game_active of 0 ends the round; the two ticks let the end run before the checks.
			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			assertFalse(onServer(() -> Traps.caught(f)));
			assertTrue(onServer(() -> f.method_45325(class_5134.field_23719) > 0));
			assertFalse(onServer(() -> {
				for (var e : f.method_51469().method_27909()) if (e.method_5752().contains(Traps.TAG)) return true;
				return false;
			}), "the trap's displays are gone");
			// With no round the player walks onto a new trap two blocks further on, at z 73.5, and
			// is not caught.
			console("psihtrap at tr_f");
			console("player tr_f move 66.5 6 73.5");
			console("wait 2");
			assertFalse(onServer(() -> Traps.caught(f)), "no round: the trap catches nobody");
		}
	}
}
