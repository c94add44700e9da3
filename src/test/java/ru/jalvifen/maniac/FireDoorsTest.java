/*
 * Drops and lifts fire shutter 1 through the psihfire console commands, reading its doorway cells
 * on the server thread. barriers counts barrier blocks in the twelve cells, round starts a round
 * with the maniac removed, and the AfterEach hook ends the round and removes the players. The
 * second test calls FireDoors.cutOff directly with the live maniac, a doctor and the current game
 * time to show the cut-off refused early in a round and outside one.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/** Fire shutters in the example's ground-floor ring (shutter 1, "1 юг": x 61, y 1..4, z 92..94). */
class FireDoorsTest {
	// How many of the shutter's twelve doorway cells hold a barrier.
	private static int barriers() throws Exception {
		return onServer(() -> {
			int n = 0;
			// x 61, y 1..4, z 92..94 is 4 times 3, twelve cells: 12 means fully shut, 0 clear.
			for (int y = 1; y <= 4; y++) {
				for (int z = 92; z <= 94; z++) {
					if (Host.start().method_30002().method_8320(new class_2338(61, y, z)).method_27852(class_2246.field_10499)) n++;
				}
			}
			return n;
		});
	}

	private static void round(String... doctors) {
		Host.start();
		for (String d : doctors) console("player " + d + " join");
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		// The shutters are built on the round's first tick.
		console("wait 2");
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"fd_ann", "fd_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	// Shut by its index: a warning, the drop, then barriers fill the doorway and the doctor standing in it is
	// pushed out to the side she stood on; holding use on the red release box cranks it up again.
	@Test
	void aShutterDropsFillsItsDoorwayAndTheReleaseBoxLiftsIt() throws Exception {
		round("fd_ann", "fd_ben");
		console("tp fd_ann 61.3 1 93.5");
		// shut 1 replies with result 1, and the shutter first shows WARN.
		assertTrue(console("psihfire shut 1").contains("[result] 1"));
		assertTrue(console("psihfire status").contains("1 юг=WARN"));
		// 115 ticks cover the warning and the drop; SHUT(1.00) shows it fully down.
		console("wait 115");
		assertTrue(console("psihfire status").contains("1 юг=SHUT(1.00)"));
		assertEquals(12, barriers());
		// 0.5 (the curtain) + 0.3 (half her width) + 0.05 west of the curtain's line at 61.5.
		assertEquals(60.65, onServer(() -> player("fd_ann").method_23317()), 0.01);

		console("tp fd_ben 63.5 1 93.5");
		// fd_ben, east of the shutter at 63.5, holds use on release box 1 for 105 ticks, which
		// turns the status to LIFT.
		String held = console("player fd_ben use-entity psih_firedoor_release1 hold 105");
		assertTrue(held.contains("Поднимаю штору…"), held);
		assertTrue(console("psihfire status").contains("1 юг=LIFT"));
		// The barriers go once the rising curtain is half way up.
		console("wait 40");
		assertEquals(0, barriers());
	}

	// The maniac may cut a doctor off only after the round's first minute, and only with a round running.
	@Test
	void noCutOffInTheFirstMinuteNorOutsideARound() throws Exception {
		round("fd_ann");
		console("psihmaniac spawn 50.5 1 93.5");
		console("tp fd_ann 56.5 1 93.5");
		// The maniac stands 6 blocks west of fd_ann and cutOff is asked with a motion of 0.3 along
		// x at the current tick; in the round's first minute it returns false.
		boolean cut = onServer(() -> FireDoors.cutOff(Host.start().method_30002(), ManiacManager.active(), player("fd_ann"),
			new class_243(0.3, 0, 0), Host.start().method_3780()));
		assertFalse(cut);
		// Splitting the status on =WARN counts the warning entries; zero means no shutter began to
		// drop.
		assertEquals(0, console("psihfire status").split("=WARN", -1).length - 1);
		console("psihmaniac despawn");
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		// With the round over, the alarm command drops nothing and says so.
		assertTrue(console("psihfire alarm").contains("No shutter dropped: not in a round"));
		assertEquals(0, barriers());
	}
}
