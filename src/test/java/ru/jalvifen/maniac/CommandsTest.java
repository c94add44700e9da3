/*
 * Holds the helpers the command tests share, plus tests of the commands that need no round.
 * console returns what a line printed and result pulls the number after "[result]" out of it.
 * withLog also captures what was written to System.err meanwhile, and onServer queues a read on
 * the server and waits for its value. join and leave bring players in and out through the console,
 * and the tests then check the payloads sent, blocks and signs placed, items given, sounds,
 * particles and the saved config.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static ru.jalvifen.maniac.StartTest.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2625;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import standin.Launcher;

/** The server commands that need no round, typed into the launcher's console. */
class CommandsTest {
	/**
	 * Matches the number after [result], negatives included; only the first match in the output is
	 * read.
	 */
	private static final Pattern RESULT = Pattern.compile("\\[result\\] (-?\\d+)");

	/** What the console printed as the line's result; fails when the command failed (no result). */
	static int result(String out) {
		Matcher m = RESULT.matcher(out);
		// No match means the command printed no result line, as when it is refused before running,
		// so the test fails and shows the whole output.
		if (!m.find()) fail("no result in:\n" + out);
		return Integer.parseInt(m.group(1));
	}

	/** A console line with what it printed and what the mod logged meanwhile (slf4j-simple writes to System.err). */
	static String withLog(String line) {
		// The old stream is kept so finally puts it back even if console throws; otherwise later
		// tests would keep writing into this buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before the buffer is read.
		System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
		String out;
		try {
			out = console(line);
		} finally {
			System.setErr(err);
		}
		String log = buf.toString(StandardCharsets.UTF_8);
		// The captured log is echoed to the real stderr so it still shows in the test run's
		// output.
		err.print(log);
		// Console output comes first and the log after it, so one search covers both.
		return out + log;
	}

	static <T> T onServer(Supplier<T> read) {
		try {
			// get blocks until the read has run on the server and hands back its value.
			return Host.start().submit(read).get();
		} catch (Exception e) {
			// Any failure from get, including an exception thrown by the read itself, is wrapped
			// unchecked so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	static class_3222 player(String name) {
		// The lookup runs on the server's thread; the name must have joined first.
		return onServer(() -> Host.start().method_3760().method_14566(name));
	}

	/**
	 * Joins the players; the first is the local player (the one with the mod's client). Players still online are
	 * left over from a test that failed before it let them go: they leave first.
	 */
	static void join(String... names) {
		MinecraftServer server = Host.start();
		// Names are collected on the server first and only then sent away through the console, so
		// the player list is not changed while it is read.
		for (String left : onServer(() -> server.method_3760().method_14571().stream().map(p -> p.method_7334().name()).toList())) {
			console("player " + left + " leave");
		}
		for (String name : names) console("player " + name + " join");
		// A leftover local player would make the client-side checks look at the wrong player, so
		// the first name must now be the local one.
		assertSame(player(names[0]), Launcher.localPlayer(), "a player of another test is still the local one");
	}

	static void leave(String... names) {
		for (String name : names) console("player " + name + " leave");
	}

	@Test
	void psihuiOpenReachesThePlayersWithTheModAndTheGuideOpens() {
		join("cm_a", "cm_b");
		// Only cm_a has the mod's client, so only it gets the open_screen payload and the result
		// counts 1.
		String out = console("psihui open recipe @a");
		assertTrue(out.contains("[payload -> cm_a] jalvifen_maniac:open_screen"));
		assertEquals(1, result(out), "cm_b has no mod: only cm_a is reached");
		// Aimed at cm_b alone, the command reaches no one and gives 0.
		assertEquals(0, result(console("psihui open guide cm_b")));
		console("wait 2");
		String screen = console("client screen");
		assertTrue(screen.contains("[client screen] GuideScreen"));
		assertTrue(screen.contains("\"ПОБЕГ\""), "recipe opens the guide on its second tab");
		// Escape closes the guide so later tests do not find it open.
		console("client key escape");
		leave("cm_a", "cm_b");
	}

	@Test
	void psihuiEventSendsTheRoundEventToPlayersWithTheMod() {
		join("cm_a", "cm_b");
		String out = console("psihui event wake @a");
		assertTrue(out.contains("[payload -> cm_a] jalvifen_maniac:round_event"));
		assertEquals(1, result(out));
		leave("cm_a", "cm_b");
	}

	@Test
	void psihescapeResetSealsTheExitAndPaintsItsSigns() {
		Host.start();
		// Clearing the exit block first shows that reset is what puts the barrier back.
		console("setblock 53 2 43 minecraft:air");
		assertEquals(1, result(console("psihescape reset")));
		assertTrue(withLog("psihdevblocks 53 2 43 53 2 43").contains("[blk] 53, 2, 43 Block{minecraft:barrier}"));
		// Reads text row 1 of the sign at 53 4 44; any other block entity there gives null and
		// fails the check.
		String exit = onServer(() -> Host.start().method_30002().method_8321(new class_2338(53, 4, 44)) instanceof class_2625 sign
			? sign.method_49853().method_49859(1, false).getString() : null);
		assertEquals("ВЫХОД", exit);
	}

	@Test
	void psihlootShufflesTheItemsAndMarksTheFurnitureSpots() {
		Host.start();
		String out = console("psihloot shuffle");
		Matcher m = Pattern.compile("Items shuffled: (\\d+), batteries: (\\d+), repair kits: (\\d+)").matcher(out);
		assertTrue(m.find(), out);
		// The command's result equals the count of items shuffled.
		assertEquals(Integer.parseInt(m.group(1)), result(out));
		assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) > 0,
			"the example's key and stash move, and spares are laid on its tables");

		out = console("psihloot spots");
		int spots = result(out);
		assertTrue(out.contains("Furniture spots: " + spots));
		// Each spot is marked by one particle line, so the count of those lines must match the
		// result.
		assertEquals(spots, out.lines().filter(l -> l.startsWith("[particles] 3 minecraft:happy_villager")).count());
		assertTrue(out.contains("happy_villager at 75.50 7.20 74.50"), "the ward's table is a spot");
	}

	@Test
	void psihflashAndPsihmapGiveOneItemEach() {
		join("cm_a");
		class_3222 a = player("cm_a");
		assertEquals(1, result(console("psihflash give cm_a")));
		// A second give still leaves one flashlight, as checked below.
		assertEquals(1, result(console("psihflash give cm_a")));
		String out = console("psihmap give cm_a");
		assertEquals(1, result(out));
		assertTrue(out.contains("[payload -> cm_a] jalvifen_maniac:map_view"));
		assertEquals(1, onServer(() -> count(a, Flashlight::is)), "a second flashlight replaces the first");
		assertEquals(1, onServer(() -> count(a, HospitalMap::is)));
		// The flashlight just given is fully charged, at 1.0.
		assertEquals(1.0F, onServer(() -> Flashlight.charge(a)));
		leave("cm_a");
	}

	/**
	 * Counts matching stacks over every inventory slot; callers run it through onServer.
	 */
	static int count(class_3222 p, java.util.function.Predicate<class_1799> is) {
		int n = 0;
		for (int i = 0; i < p.method_31548().method_5439(); i++) {
			if (is.test(p.method_31548().method_5438(i))) n++;
		}
		return n;
	}

	@Test
	void psihhearPlaysProbesAndSweepsForLeaks() {
		join("cm_a", "cm_b");
		console("tp cm_a 14.5 1 24.5");
		// Two listeners in one block cell: each is heard.
		console("tp cm_b 14.2 1 24.8");
		// The sound is placed at the block's centre on x and z, so 72 6 70 becomes 72.50 6.00
		// 70.50.
		assertTrue(console("psihhear play 72 6 70").contains("[sound] minecraft:block.stone.step at 72.50 6.00 70.50"));
		// The probe reports each listener by name, so both players in the same cell show as heard
		// directly.
		String out = console("psihhear 14 2 24");
		assertTrue(out.contains("cm_a: direct;") && out.contains("cm_b: direct;"), out);
		assertFalse(out.contains("cm_a: nothing"));
		// withLog is needed because the leak histogram goes to the log and not to the console.
		out = withLog("psihhear leaks");
		int pairs = result(out);
		assertTrue(pairs > 0, "the example's ground room lies under a first-floor one");
		assertTrue(out.contains("[leak] pairs " + pairs + " cost histogram"));
		leave("cm_a", "cm_b");
	}

	@Test
	void psihdifficultyAndPsihdarkAreSavedAndSentToTheLobby() throws Exception {
		join("cm_a");
		String out = console("psihdifficulty hard");
		assertEquals(1, result(out));
		assertTrue(out.contains("[broadcast] Сервер выбрал сложность: Сложная"));
		assertTrue(out.contains("[payload -> cm_a] jalvifen_maniac:lobby_settings"));
		assertEquals(1, result(console("psihdark on")));
		assertTrue(console("psihdifficulty").contains("Сложность: Сложная · полная темнота: вкл"));
		// The choices are written to config/jalvifen-difficulty.json under the working directory.
		String saved = Files.readString(Path.of("config", "jalvifen-difficulty.json"));
		assertTrue(saved.contains("\"difficulty\": \"hard\"") && saved.contains("\"darkness\": true"), saved);
		assertEquals(0, result(console("psihdark on")), "a repeat choice changes nothing");
		// Both settings are set back so later tests start with normal difficulty and darkness off.
		console("psihdark off");
		console("psihdifficulty normal");
		assertSame(Difficulty.Level.NORMAL, Difficulty.selected());
		leave("cm_a");
	}
}
