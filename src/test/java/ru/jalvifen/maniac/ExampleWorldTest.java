/*
 * Runs the example world's start_game function and checks its effects: the psih round counter
 * rises by one, the round is active, both joined players are doctors and the maniac is asleep.
 * score reads a scoreboard value and is called inside onServer, and the test ends the round and
 * removes both players itself.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;

/** The example world: its boot and start_game functions as the mod and the console run them. */
class ExampleWorldTest {
	private static <T> T onServer(MinecraftServer server, Supplier<T> read) throws Exception {
		return server.submit(read).get();
	}

	/**
	 * Reads holder's score in objective; -1 when the objective or the score is missing, which the
	 * boot check below counts as absent.
	 */
	private static int score(MinecraftServer server, String holder, String objective) {
		class_266 obj = server.method_3845().method_1170(objective);
		class_9013 score = obj == null ? null : server.method_3845().method_55430(class_9015.method_55422(holder), obj);
		return score == null ? -1 : score.method_55397();
	}

	@Test
	void startGameMakesTheJoinedPlayersDoctorsInARound() throws Exception {
		MinecraftServer server = Host.start();
		assertTrue(console("player ex_alice join").contains("ex_alice joined the game"));
		console("player ex_bob join");
		// Read before start_game so that the increase can be measured.
		int round = onServer(server, () -> score(server, "$round", "psih"));
		assertTrue(round >= 0, "boot made the psih objective");

		// The reply must report exactly 8 commands run, so a change in the function's length fails
		// here.
		assertTrue(console("function example:start_game").contains("Executed 8 commands from function example:start_game"));
		assertTrue(onServer(server, () -> ManiacManager.gameActive(server)));
		// One start adds exactly one to the counter read before it.
		assertEquals(round + 1, onServer(server, () -> score(server, "$round", "psih")));
		for (String name : new String[] {"ex_alice", "ex_bob"}) {
			class_3222 p = server.method_3760().method_14566(name);
			assertTrue(onServer(server, () -> ManiacManager.isDoctor(p)), name + " is a doctor");
		}
		// Where it stands depends on the night rolled (a far start on some nights).
		assertTrue(console("psihmaniac status").contains("state=DORMANT"), "the round's maniac is spawned and asleep");

		// Clearing the flag and despawning the maniac end the round with no wait; gameActive reads
		// false straight after.
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		assertFalse(onServer(server, () -> ManiacManager.gameActive(server)));
		console("player ex_alice leave");
		assertTrue(console("player ex_bob leave").contains("ex_bob left the game"));
	}
}
