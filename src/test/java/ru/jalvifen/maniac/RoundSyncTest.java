/*
 * Drives a running server through console commands and client payloads, then reads back what each
 * player's connection was sent from the printed log. Host.mark and Host.since bracket a span of
 * ticks, so over() and count() can measure how often each payload type arrived. The Play helpers
 * pick the last payload of a type and pull fields out of its record text. Round opens a round for
 * the named players and closes it when the try block exits; the lobby test joins its players
 * itself and puts difficulty, darkness and the round back in its finally block.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.join;
import static ru.jalvifen.maniac.CommandsTest.leave;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.StartTest.console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.PsihNet;
import standin.Launcher;

/** PsihSync's periodic payloads, the psih_client tag, RoundEvents and the lobby's actions. */
class RoundSyncTest {
	/**
	 * The leading space and the trailing bracket match only a printed record header: counting Door
	 * does not match " Doors[", and a Door nested inside Doors follows "[" rather than a space.
	 */
	private static long count(List<String> got, Class<?> type) {
		return got.stream().filter(l -> l.contains(" " + type.getSimpleName() + "[")).count();
	}

	// What the player's client was sent over the next ticks, as printed.
	private static List<String> over(class_3222 p, int ticks) {
		// The mark is taken on the server thread before the wait, so only lines logged during
		// these ticks are returned.
		int mark = onServer(Host::mark);
		Launcher.run("wait " + ticks);
		// Only lines with this player's payload prefix are kept, which drops other players'
		// payloads and every other kind of printed line.
		return onServer(() -> Host.since(mark)).stream().filter(l -> l.startsWith("[payload -> " + p.method_5820() + "] ")).toList();
	}

	// In a round, a client with the mod gets Stealth every 2 ticks, Threat every 5, GameState every 10, Doors and
	// KeyRing every 40; a client without it gets none of them and no psih_client tag. GameState counts the
	// ingredients a doctor carries; Doors lists the tagged door markers in the bounds.
	@Test
	void aClientWithTheModGetsTheRoundStateOnItsPeriods() {
		try (Round r = new Round("silence", "rs_a", "rs_b")) {
			class_3222 a = player("rs_a"), b = player("rs_b");
			// The tag checks come after 20 ticks of the round, not on its first tick.
			console("wait 20");
			assertTrue(onServer(() -> a.method_5752().contains("psih_client")));
			assertFalse(onServer(() -> b.method_5752().contains("psih_client")));

			List<String> got = over(a, 40);
			// Worked bounds for a 40-tick window: a 2-tick period gives 20 sends, a 5-tick period
			// 8 and a 10-tick period 4, each allowed one either way because the window can start
			// or end partway through a period. A 40-tick period gives 1, or 2 when both ends of
			// the window land on a send.
			assertTrue(count(got, PsihNet.Stealth.class) >= 19 && count(got, PsihNet.Stealth.class) <= 21, "" + count(got, PsihNet.Stealth.class));
			assertTrue(count(got, PsihNet.Threat.class) >= 7 && count(got, PsihNet.Threat.class) <= 9);
			assertTrue(count(got, PsihNet.GameState.class) >= 3 && count(got, PsihNet.GameState.class) <= 5);
			assertTrue(count(got, PsihNet.Doors.class) >= 1 && count(got, PsihNet.Doors.class) <= 2);
			assertTrue(count(got, PsihNet.KeyRing.class) >= 1 && count(got, PsihNet.KeyRing.class) <= 2);
			// b is checked against class_8710 as a whole rather than against one record type.
			assertTrue(Play.payloads(b, class_8710.class).isEmpty(), "nothing to a client without the mod");

			String state = Play.last(a, PsihNet.GameState.class);
			// The text match depends on partnerHealth being the last field, printed as the float
			// 20.0.
			assertTrue(state.contains("active=true") && state.contains("partner=rs_b, partnerHealth=20.0]"), state);
			assertEquals(0, Play.num(state, "ingredients"));
			// Compared by toString of a freshly built record: zero byte, zero float and the
			// DORMANT state's ordinal.
			assertEquals(new PsihNet.Threat((byte) 0, 0F, (byte) ManiacBrain.State.DORMANT.ordinal()).toString(), Play.last(a, PsihNet.Threat.class));
			assertEquals(new PsihNet.KeyRing(7).toString(), Play.last(a, PsihNet.KeyRing.class));

			console("give rs_a minecraft:sugar");
			// A door marker tagged door3, placed inside the bounds so the next Doors send lists
			// it.
			console("summon minecraft:interaction 60.5 6 80.5 {Tags:[\"door3\"],width:1f,height:2f}");
			// 40 ticks is one full Doors period and four GameState periods, so both have been sent
			// again since the sugar and the marker appeared.
			console("wait 40");
			// Ingredients are a bit mask: sugar is ingredient 4, so one sugar gives 1 << 4 = 16.
			assertEquals(1 << 4, Play.num(Play.last(a, PsihNet.GameState.class), "ingredients"), "sugar is ingredient 4");
			// The marker tagged door3 is listed with id 2 at the coordinates it was summoned at.
			assertEquals(new PsihNet.Doors(List.of(new PsihNet.Door((byte) 2, 60.5F, 6F, 80.5F))).toString(), Play.last(a, PsihNet.Doors.class));
			onServer(() -> {
				// Removes the marker by its tag again, so later rounds' Doors lists do not contain
				// it.
				for (class_1297 e : a.method_51469().method_27909()) if (e.method_5752().contains("door3")) e.method_31472();
				return null;
			});
		}
	}

	// The round's start (from start_game), the maniac leaving his sleep (here stunned) and the doctors' win
	// (example:doctor_win) reach a client with the mod as RoundEvents; the end counts the stuns.
	@Test
	void roundEventsTellTheStartTheWakeAndTheEnd() {
		try (Round r = new Round("silence", "rs_c", "rs_d")) {
			class_3222 c = player("rs_c");
			// The start event has already been sent by the time the Round constructor returns, so
			// it is read with no wait.
			assertEquals(new PsihNet.RoundEvent("start", "SILENCE", 400, 0, 0, 0, 0).toString(), Play.last(c, PsihNet.RoundEvent.class));
			console("psihmaniac stun 20");
			// The stun takes the maniac out of his dormant state, and that is announced as a wake
			// event.
			assertTrue(Play.waitFor(6, () -> Play.field(Play.last(c, PsihNet.RoundEvent.class), "kind").equals("wake")));
			console("wait 5");
			console("function example:doctor_win");
			// Read right after the function with no wait, so the end event is sent while the
			// function runs.
			String end = Play.last(c, PsihNet.RoundEvent.class);
			assertEquals("end", Play.field(end, "kind"));
			assertEquals("doctors", Play.field(end, "winner"));
			assertTrue(Play.num(end, "durationTicks") > 0, end);
			// The one stun from the psihmaniac stun command above.
			assertEquals(1, Play.num(end, "stuns"));
		}
	}

	// The lobby menu's actions as its client sends them: a difficulty and the darkness (saved, and sent back as
	// LobbySettings), unknown ones ignored, start runs example:start_game; during a round the settings are
	// locked, and a second start within 40 ticks of the last is ignored.
	@Test
	void lobbyActionsSetTheDifficultyAndTheDarknessAndStartARound() throws Exception {
		join("lb_a", "lb_b");
		class_3222 a = player("lb_a"), b = player("lb_b");
		// Where the chosen difficulty is saved.
		Path file = Path.of("config", "jalvifen-difficulty.json");
		try {
			// Sent as though from a's client; the one-tick wait lets the server handle it before
			// the checks.
			Play.fromClient(a, new PsihNet.LobbyAction("difficulty:hard"));
			console("wait 1");
			assertSame(Difficulty.Level.HARD, Difficulty.selected());
			assertTrue(Files.readString(file).contains("\"hard\""));
			assertEquals(new PsihNet.LobbySettings("hard", false).toString(), Play.last(a, PsihNet.LobbySettings.class));
			// The other lobby player is told in chat who picked which difficulty.
			assertTrue(Play.told(b, "lb_a выбрал сложность: Сложная"));
			console("wait 20");
			Play.fromClient(a, new PsihNet.LobbyAction("dark:on"));
			console("wait 1");
			assertTrue(Difficulty.darkness());
			assertEquals(new PsihNet.LobbySettings("hard", true).toString(), Play.last(a, PsihNet.LobbySettings.class));
			console("wait 20");
			// Neither "nightmare" nor "maybe" is a known value, so both are dropped and hard and
			// darkness on stay as they were.
			Play.fromClient(a, new PsihNet.LobbyAction("difficulty:nightmare"));
			Play.fromClient(a, new PsihNet.LobbyAction("dark:maybe"));
			console("wait 1");
			assertSame(Difficulty.Level.HARD, Difficulty.selected());
			assertTrue(Difficulty.darkness());

			// A lobby start makes every player in the lobby a doctor.
			Play.fromClient(a, new PsihNet.LobbyAction("start"));
			console("wait 1");
			assertTrue(onServer(() -> ManiacManager.gameActive(a.method_5682())));
			assertTrue(onServer(() -> ManiacManager.isDoctor(a) && ManiacManager.isDoctor(b)));
			assertEquals("start", Play.field(Play.last(a, PsihNet.RoundEvent.class), "kind"));
			console("wait 20");
			// While a round is on, a difficulty action changes nothing.
			Play.fromClient(a, new PsihNet.LobbyAction("difficulty:easy"));
			console("wait 1");
			assertSame(Difficulty.Level.HARD, Difficulty.selected(), "locked during a round");

			Play.fromClient(b, new PsihNet.LobbyAction("start"));
			// The round is ended by hand here, so the only thing left to stop the start below is
			// the 40-tick spacing.
			console("scoreboard players set $game_active maniac_cure 0");
			console("psihmaniac despawn");
			// Worked spacing: a's start was followed by waits of 1, 20 and 1 ticks, about 22 ticks
			// in all, which is under 40, so this start is refused.
			Play.fromClient(b, new PsihNet.LobbyAction("start"));
			console("wait 1");
			assertFalse(onServer(() -> ManiacManager.gameActive(a.method_5682())), "too soon after the last start");
		} finally {
			// The round, the difficulty and the darkness are put back even when an assertion
			// fails, so later tests begin from normal.
			console("scoreboard players set $game_active maniac_cure 0");
			console("psihmaniac despawn");
			console("wait 2");
			console("psihdifficulty normal");
			console("psihdark off");
			leave("lb_a", "lb_b");
		}
	}
}
