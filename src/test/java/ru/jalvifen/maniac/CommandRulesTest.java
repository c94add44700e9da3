/*
 * Runs the mod's commands from the launcher console, or as a chat line typed by a joined player,
 * and checks how they refuse. An unknown kind name gives 0 and sends nothing. Commands that need a
 * maniac, a round, a player or a wall give 0 with their message. A difficulty choice is refused
 * during a round or when it comes again too soon. Console output is read with result from
 * CommandsTest, while asPlayer gathers the host lines printed between a mark and the end of the
 * run.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.join;
import static ru.jalvifen.maniac.CommandsTest.leave;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;
import ru.jalvifen.maniac.RoundCommandsTest.Round;

/** The rules the commands rest on: unknown kinds, what needs a maniac, a round or a player. */
class CommandRulesTest {
	/**
	 * Pairs the command's return value with the host lines printed during the run, joined by
	 * newlines; the value is null when the player may not run the command, as the last test shows.
	 */
	private record Run(Integer result, String out) {
	}

	// A command typed by a player in chat: it runs with the player's own source and permission.
	private static Run asPlayer(class_3222 p, String line) {
		// The mark is taken before dispatch, so Host.since returns only this command's lines and
		// not those of earlier tests.
		int mark = Host.mark();
		// Dispatch runs through onServer, so the result is read only after the command has
		// finished on the server's thread.
		Integer result = onServer(() -> p.method_5682().method_3734().run(p.method_64396(), line));
		return new Run(result, String.join("\n", Host.since(mark)));
	}

	@Test
	void unknownKindsReachNobody() {
		join("cr_a");
		String out = console("psihui event bogus @a");
		assertEquals(0, result(out));
		assertFalse(out.contains("round_event"));
		out = console("psihscare bogus cr_a");
		assertEquals(0, result(out));
		assertFalse(out.contains("jalvifen_maniac:scare"));
		out = console("psihnight storm bogus");
		// psihnight takes several names and BOGUS alone makes the valid STORM fail too; the reply
		// lists every accepted name.
		assertEquals(0, result(out), "one unknown name refuses the whole night");
		assertTrue(out.contains("Нет такого: BOGUS. Есть: [STORM, DARK, AWAKE, SILENCE, TRAPS, FLICKER, HUNGRY, APART, ROUNDS]"));
		leave("cr_a");
	}

	@Test
	void withoutAManiacOrARoundTheCommandsThatNeedOneGiveZero() {
		Host.start();
		console("scoreboard players set $game_active maniac_cure 0"); // no round, even one a failed test left running
		console("psihmaniac despawn");
		console("wait 2");
		// Each of these gives 0 when there is no maniac or round; the line itself is the assertion
		// message, so a failure names the command.
		for (String line : new String[] {"psihtrap go", "psihdevgo 70 6 70", "psihmaniac stun 5", "psihmaniac drop"}) {
			assertEquals(0, result(console(line)), line);
		}
		String out = console("psihmaniac wreck");
		assertEquals(0, result(out));
		assertTrue(out.contains("No maniac or nothing to smash nearby"));
		out = console("psihfire alarm");
		assertEquals(0, result(out));
		assertTrue(out.contains("No shutter dropped: not in a round, already down, or none may close"));
	}

	@Test
	void powerDevCommandsNeedAPlayerAWallAndABlackout() {
		Host.start();
		String out = console("psihpower kit");
		assertTrue(out.contains("A player is required to run this command here"));
		// A console run of kit is refused before the command runs, so no [result] line is printed
		// at all, unlike a command that returns 0.
		assertFalse(out.contains("[result]"));
		out = console("psihpower panel");
		assertEquals(0, result(out), "the console stands at the origin, in the open");
		assertTrue(out.contains("No wall next to you"));
		out = console("psihpower fault");
		assertEquals(0, result(out));
		assertTrue(out.contains("Needs a blackout, a live panel and no short yet"));
	}

	@Test
	void onlyDoctorsAreCarriedOrChained() {
		join("cr_a");
		console("psihmaniac spawn");
		// With no round cr_a is no doctor, so carry, chain and chase all give 0 even though a
		// maniac has been spawned.
		assertEquals(0, result(console("psihmaniac carry cr_a")), "no round: cr_a is no doctor");
		assertEquals(0, result(console("psihmaniac chain cr_a")));
		assertEquals(0, result(console("psihmaniac chase cr_a")));
		console("psihmaniac despawn");
		leave("cr_a");
	}

	@Test
	void theDifficultyIsLockedDuringARound() {
		// Round is closed by try-with-resources, so the round ends even when an assertion fails
		// inside.
		try (Round r = new Round("silence", "cr_a")) {
			String out = console("psihdifficulty hard");
			assertEquals(0, result(out));
			assertTrue(out.contains("Сложность выбирают в лобби — дождитесь конца раунда"));
			// The refused choice leaves the selection at NORMAL, the level the other tests
			// restore.
			assertSame(Difficulty.Level.NORMAL, Difficulty.selected());
		}
	}

	@Test
	void playersChooseTheDifficultyWithoutOpButNotTooOften() {
		join("cr_a", "cr_b");
		class_3222 b = player("cr_b");
		// cr_b has no operator level, yet the first choice succeeds with 1 and is broadcast under
		// cr_b's name.
		Run run = asPlayer(b, "psihdifficulty easy");
		assertEquals(1, run.result());
		assertTrue(run.out().contains("cr_b выбрал сложность: Лёгкая"));
		// A second choice right away gives 0 with a private reply to cr_b, and the selection stays
		// EASY.
		run = asPlayer(b, "psihdifficulty hard");
		assertEquals(0, run.result());
		assertTrue(run.out().contains("[to cr_b] Не так часто"));
		assertSame(Difficulty.Level.EASY, Difficulty.selected());
		run = asPlayer(b, "psihmaniac status");
		assertNull(run.result(), "the maniac's commands need operator level 2");
		assertTrue(run.out().contains("[to cr_b] Unknown"), run.out());
		// The console puts NORMAL back so later tests start from the level they expect.
		console("psihdifficulty normal");
		leave("cr_a", "cr_b");
	}
}
