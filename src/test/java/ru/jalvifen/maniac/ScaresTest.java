/*
 * Checks when a doctor with the mod is sent a stinger, a Scare payload of kind 1 at the maniac's
 * eye position: she must be close, face him with nothing between, and not have been stung within
 * the last minute. A player is moved and turned with console commands, and the server is polled
 * for the payload.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.StartTest.console;

import org.junit.jupiter.api.Test;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.PsihNet;

/** The stinger when a doctor with the mod first sees the maniac close by. */
class ScaresTest {
	private static long stings(class_3222 p) {
		// Scare payloads of other kinds are not counted as stings.
		return Play.payloads(p, PsihNet.Scare.class).stream().filter(s -> Play.num(s, "kind") == 1).count();
	}

	// Alice (with the mod) walks up to the sleeping maniac facing away: nothing. She turns to him, 3 blocks
	// off with nothing between: a stinger at his eyes and 10 off her sanity. Turning away and back within
	// the minute stings no more. Bob, without the mod, gets no stinger.
	@Test
	void theFirstSightOfTheManiacCloseByStings() {
		try (Round r = new Round("silence", "sc_a", "sc_b")) {
			class_3222 a = player("sc_a"), b = player("sc_b");
			console("player sc_a move 74.5 6 64.5");
			console("player sc_a look 0 0");
			console("wait 10");
			assertEquals(0, stings(a), "not looking at him");
			console("player sc_a look 180 0");
			// The sting follows the turn within the 10 steps that Play.waitFor is given.
			assertTrue(Play.waitFor(10, () -> stings(a) == 1));
			class_243 eye = onServer(() -> ManiacManager.active().method_33571());
			assertEquals(new PsihNet.Scare(1, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350).toString(),
					Play.last(a, PsihNet.Scare.class));
			// A bound of 90.2 rather than exactly 90 leaves room for small gains after the
			// 10-point cost.
			assertTrue(onServer(() -> Sanity.get(a)) <= 90.2F, "the sting costs 10");

			console("player sc_a look 0 0");
			console("wait 10");
			console("player sc_a look 180 0");
			console("wait 10");
			// About 20 ticks after the first sting, turning away and back again adds no second
			// one.
			assertEquals(1, stings(a), "a minute between stings");

			console("player sc_b move 73.5 6 64.5");
			console("player sc_b look 180 0");
			console("wait 10");
			// Close by and facing him, but without the mod's client, so nothing is sent.
			assertEquals(0, stings(b), "no stinger without the mod");
		}
	}
}
