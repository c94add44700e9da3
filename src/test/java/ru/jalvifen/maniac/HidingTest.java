/*
 * Drives doctors through the example ward's bed and locker with fake-player console commands, and
 * reads the hiding state back on the server thread. Each test starts a round without a maniac,
 * moves players to fixed coordinates, holds use on a block for a number of ticks, and checks
 * Hiding.isHidden, a status effect and the kept position. Sneak presses let the doctors out. After
 * each test the round is ended and any hd_ players still online leave, so the next test starts
 * clean.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/** Hiding in the example ward's bed and locker by holding use, leaving with sneak. */
class HidingTest {
	private static boolean hidden(String name) throws Exception {
		// Asked through onServer so Hiding's state is read on the server thread, not the test's.
		return onServer(() -> Hiding.isHidden(player(name)));
	}

	private static boolean told(String name, String start) {
		// True when Play.lastTold finds a message for the player that begins with start.
		return Play.lastTold(player(name), start) != null;
	}

	// A round with the doctors and no maniac to disturb them.
	private static void round(String... doctors) {
		ManiacTest.round(doctors);
		// The despawn runs right after start_game, so the rest of the test sees only the doctors.
		console("psihmaniac despawn");
	}

	@AfterEach
	void endRound() {
		// Putting the flag to 0 ends the round, and the one-tick wait lets the server act on it
		// before the players leave.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 1");
		for (String d : new String[] {"hd_ann", "hd_ben", "hd_cat", "hd_dan"}) {
			// Only players still online are sent leave; player(d) is null for one this test never
			// joined.
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	// Under the bed: held use takes the doctor in (invisible, kept at the spot); sneak lets them out.
	// In the locker: the same, with another hold if its door jams.
	@Test
	void aDoctorHidesUnderTheBedAndInALockerAndSneaksOut() throws Exception {
		round("hd_ann", "hd_ben");
		console("player hd_ann move 77.5 6 70.3");
		// A 25-tick hold on the bed block at 78 6 71 from 77.5 6 70.3; the command's reply must
		// report SUCCESS.
		assertTrue(console("player hd_ann use 78 6 71 hold 25").contains("SUCCESS"));
		assertTrue(hidden("hd_ann"));
		assertTrue(onServer(() -> player("hd_ann").method_6059(class_1294.field_5905)));
		// Position right after hiding: after the move to 75.5 6 70.5 and two ticks, she must still
		// be within 0.01 blocks of it.
		class_243 spot = onServer(() -> player("hd_ann").method_73189());
		console("player hd_ann move 75.5 6 70.5");
		console("wait 2");
		assertEquals(0.0, onServer(() -> player("hd_ann").method_73189().method_1022(spot)), 0.01, "kept at the spot");
		// A fresh sneak press lets her out, and two ticks later both the hidden flag and the
		// effect checked on entry are gone.
		console("player hd_ann sneak true");
		console("wait 2");
		assertFalse(hidden("hd_ann"));
		assertFalse(onServer(() -> player("hd_ann").method_6059(class_1294.field_5905)));
		// Sneak is let go again before the locker part.
		console("player hd_ann sneak false");

		console("player hd_ben move 69.2 6 73.5");
		console("player hd_ben use 68 6 73 hold 25");
		// The locker door may jam on the first hold; then the jam message must be what stopped it,
		// and after 13 ticks a second full hold must succeed.
		if (!hidden("hd_ben")) {
			assertTrue(told("hd_ben", "Дверцу заело"), "only a jammed door stops a full hold");
			console("wait 13");
			console("player hd_ben use 68 6 73 hold 25");
		}
		assertTrue(hidden("hd_ben"));
		// Hiding.spot gives the place the player hides in, and its kind tells the locker from the
		// bed.
		assertEquals(Hiding.LOCKER, onServer(() -> Hiding.spot(player("hd_ben")).kind()));
		console("player hd_ben sneak true");
		console("wait 2");
		assertFalse(hidden("hd_ben"));
	}

	// What keeps a doctor out: a short hold, too far a reach, no round; a taken bed; a sneak already held
	// while going in does not let them out until it is let go and pressed again.
	@Test
	void theRulesOfHiding() throws Exception {
		round("hd_cat", "hd_dan");
		console("player hd_cat move 77.5 6 70.3");
		// A 5-tick hold fails where 25 ticks succeed; the 10-tick wait separates it from the next
		// try.
		console("player hd_cat use 78 6 71 hold 5");
		assertFalse(hidden("hd_cat"), "held too briefly");
		console("wait 10");
		// From z 67.5 instead of 70.3 the bed block is out of reach, so even a full hold fails.
		console("player hd_cat move 77.5 6 67.5");
		console("player hd_cat use 78 6 71 hold 25");
		assertFalse(hidden("hd_cat"), "out of reach");

		console("player hd_cat move 77.5 6 70.3");
		// Sneak is pressed before going in, and three ticks after entering she must still be
		// hidden.
		console("player hd_cat sneak true");
		console("player hd_cat use 78 6 71 hold 25");
		assertTrue(hidden("hd_cat"));
		console("wait 3");
		assertTrue(hidden("hd_cat"), "the sneak held on the way in does not count");

		console("player hd_dan move 77.5 6 72.7");
		// hd_dan tries the bed's other block while hd_cat is in it, and is refused with the
		// taken-bed message.
		console("player hd_dan use 78 6 72 hold 25");
		assertFalse(hidden("hd_dan"));
		assertTrue(told("hd_dan", "Здесь уже кто-то прячется"));

		// Letting go and pressing again is a fresh sneak, and that one lets her out.
		console("player hd_cat sneak false");
		console("wait 2");
		console("player hd_cat sneak true");
		console("wait 2");
		assertFalse(hidden("hd_cat"));

		console("scoreboard players set $game_active maniac_cure 0");
		// With the round ended, even a full in-reach hold on a free bed fails.
		console("player hd_dan use 78 6 72 hold 25");
		assertFalse(hidden("hd_dan"), "no round");
	}
}
