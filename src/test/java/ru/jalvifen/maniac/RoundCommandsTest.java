/*
 * Checks the operator commands that act on a running round by typing them into the launcher's
 * console and reading the printed result and log lines back. Round, used with try-with-resources,
 * joins named players, optionally forces the night, starts the example game and, when closed, ends
 * the round, removes the maniac and makes the players leave, even after a failed assertion. Most
 * checks compare the command's result number with what the server then shows, such as maniac
 * state, phone dumps, shutter phases or blocks. phases turns a psihfire status text into one phase
 * per shutter, in shutter-number order.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.count;
import static ru.jalvifen.maniac.CommandsTest.join;
import static ru.jalvifen.maniac.CommandsTest.leave;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.CommandsTest.withLog;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.class_243;
import net.minecraft.class_3222;

/** The server commands that act on a running round, typed into the launcher's console. */
class RoundCommandsTest {
	/** A round of the example world with its own players, on the night given (null: as psihnight left it). */
	static final class Round implements AutoCloseable {
		/**
		 * Kept so that close makes exactly these players leave.
		 */
		private final String[] names;

		Round(String night, String... names) {
			this.names = names;
			join(names);
			// A null night keeps whatever an earlier psihnight command chose, which
			// psihnightForcesTheNextNightsModes relies on.
			if (night != null) console("psihnight " + night);
			console("function example:start_game");
			console("wait 2"); // the round's first ticks set up shutters, phones and the brain
		}

		@Override
		public void close() {
			// The game flag is cleared first, so the mod's handlers see the round as over before
			// the maniac and players go.
			console("scoreboard players set $game_active maniac_cure 0");
			console("psihmaniac despawn");
			console("wait 3"); // the mod's handlers see the round end on their next tick
			leave(names);
		}
	}

	@Test
	void psihscareSendsTheScareAndShakesADoctor() {
		try (Round r = new Round("silence", "rc_a")) {
			class_3222 a = player("rc_a");
			// Sanity starts at 100, so the loss below can be read off directly.
			console("psihsanity rc_a 100");
			String out = console("psihscare jump rc_a");
			assertEquals(1, result(out));
			assertTrue(out.contains("[payload -> rc_a] jalvifen_maniac:scare"));
			// A jump takes 20 scaled by sanityLossScale, with a negative scale counted as 0: a
			// scale of 1.5 expects 70 left, within ±1.
			float hit = 20 * Math.max(0, ManiacManager.config().sanityLossScale);
			assertEquals(100 - hit, onServer(() -> Sanity.get(a)), 1.0F, "a jump scare takes 20 of a doctor's sanity");
		}
	}

	@Test
	void psihtrapArmsATrapAheadAndSendsTheManiacToSetOne() {
		try (Round r = new Round("silence", "rc_a")) {
			// The maniac picks a doorway no doctor is near or sees: rc_a waits in the entrance hall.
			console("tp rc_a 50.5 1 48.5");
			// With no coordinates the maniac chooses the doorway; with coordinates it goes to the
			// given one. Either way it enters SET_TRAP.
			assertEquals(1, result(console("psihtrap go")));
			assertTrue(console("psihmaniac status").contains("state=SET_TRAP"));
			assertEquals(1, result(console("psihtrap go 74 6 64")));
			assertTrue(console("psihmaniac status").contains("state=SET_TRAP"));

			console("tp rc_a 70.5 6 69.5"); // facing south (yaw 0), as the player joined
			// withLog also captures what the command logged, which holds the armed position.
			String out = withLog("psihtrap at rc_a");
			assertEquals(1, result(out));
			// rc_a stands in block z 69 facing south (+z), and the trap is armed two blocks ahead
			// at z 71.
			assertTrue(out.contains("[traps] armed at class_2338{x=70, y=6, z=71}"), out);
		}
	}

	@Test
	void devCommandsLogBlocksSendTheManiacAndSurveyTheNavGrid() {
		try (Round r = new Round("silence", "rc_a")) {
			// A column from y 5 to 7 through the ward door: planks below, then the door's lower
			// and upper halves.
			String out = withLog("psihdevblocks 72 5 66 72 7 66");
			assertEquals(1, result(out));
			assertTrue(out.contains("[blk] 72, 6, 66 Block{minecraft:dark_oak_door}[facing=south,half=lower"));
			assertTrue(out.contains("[blk] 72, 7, 66 Block{minecraft:dark_oak_door}[facing=south,half=upper"));
			assertTrue(out.contains("[blk] 72, 5, 66 Block{minecraft:spruce_planks}"));

			// Sending the maniac to a point puts it in INVESTIGATE.
			assertEquals(1, result(console("psihdevgo 70 6 70")));
			assertTrue(console("psihmaniac status").contains("state=INVESTIGATE"));

			out = withLog("psihdevnav");
			// The result must equal the number of label lines printed, each naming a block, feet
			// or below, a count and an example position.
			long labels = out.lines().filter(l -> l.matches(".*\\[nav\\] \\S+ @(feet|below) x\\d+ e\\.g\\. .*")).count();
			assertEquals(labels, result(out));
			assertTrue(out.contains("[nav] minecraft:dark_oak_door @feet x1 e.g. 72, 6, 66"), "the ward's door is a cell of its own");
			assertTrue(out.contains("[nav] start 53, 1, 44 -> "));
			assertTrue(Pattern.compile("\\[nav\\] hiding places \\d+ without stand \\d+").matcher(out).find());
		}
	}

	@Test
	void psihphoneDialsRingsSmashesAndDumps() {
		try (Round r = new Round("silence", "rc_a")) {
			console("wait 21"); // phones are built once a second
			assertTrue(console("psihphone rc_a call 0").contains("dialled from пост охраны"));
			String dump = console("psihphone rc_a dump");
			// The dump lists each phone as index, name, position and role; the farthest one is the
			// decoy.
			assertTrue(dump.contains("3 кабинет главврача 73.5 7.0 86.5 decoy;"), "the farthest phone rings as a decoy: " + dump);
			assertTrue(console("psihphone rc_a ring").contains("ringing кабинет главврача"), "the phone nearest to rc_a");
			assertTrue(console("psihphone rc_a fooled 2").contains("fooled 2"));
			assertTrue(console("psihphone rc_a smash").contains("smashed кабинет главврача"));
			dump = console("psihphone rc_a dump");
			// The dump after smashing shows the fooled count kept and the smashed phone dead.
			assertTrue(dump.contains("fooled 2") && dump.contains("3 кабинет главврача 73.5 7.0 86.5 dead"), dump);
		}
	}

	/**
	 * Captures the shutter's number and name, then its phase word before "(": "2 west stair=WARN("
	 * gives "WARN". The name may not hold '=', ';' or ':'.
	 */
	private static final Pattern SHUTTER = Pattern.compile("(\\d [^=;:]+)=(\\w+)\\(");

	private static List<String> phases(String status) {
		List<String> out = new ArrayList<>();
		Matcher m = SHUTTER.matcher(status);
		while (m.find()) out.add(m.group(2));
		return out;
	}

	@Test
	void psihfireDropsShuttersAndLiftsThem() {
		try (Round r = new Round("silence", "rc_a")) {
			// The probe must report that all six shutters can be closed together.
			assertTrue(console("psihfire probe").contains("6 of 6 may close together:"), "no shutter strands a part of the example");
			String out = console("psihfire alarm");
			int dropped = result(out);
			// The result counts the shutters dropped: at least one and no more than
			// fireShuttersPerAlarm.
			assertTrue(dropped > 0 && dropped <= ManiacManager.config().fireShuttersPerAlarm);
			assertTrue(out.contains("[to rc_a] [action bar] Пожарная тревога!"), out);
			List<String> phases = phases(console("psihfire status"));
			// One phase per span, and the dropped ones are exactly those in WARN.
			assertEquals(FireDoors.SPANS.size(), phases.size());
			assertEquals(dropped, phases.stream().filter("WARN"::equals).count());
			assertEquals(0, result(console("psihfire alarm")), "no second alarm while shutters are down");

			// One that stayed up is rung on its own.
			int up = phases.indexOf("UP");
			assertEquals(1, result(console("psihfire shut " + up)));
			// Shutting a single shutter puts it in WARN like an alarm does.
			assertEquals("WARN", phases(console("psihfire status")).get(up));

			// Lifting reports every shutter that was down: the alarm's plus the one shut by hand.
			assertEquals(dropped + 1, result(console("psihfire lift")));
			assertFalse(phases(console("psihfire status")).contains("WARN"));
		}
	}

	@Test
	void psihpowerCutsAndRestoresTheLightsWithAPanelAFaultAndAKit() {
		try (Round r = new Round("silence", "rc_a")) {
			class_3222 a = player("rc_a");
			// The survey lists lamp counts by block id, and no sea lantern count is left after the
			// cut.
			assertTrue(console("psihpower survey").contains("minecraft:sea_lantern="));
			int off = result(console("psihpower cut"));
			assertTrue(off > 0);
			assertFalse(withLog("psihdevblocks 72 10 61 72 10 61").contains("Block{minecraft:sea_lantern}"), "the ward's lamp is out");
			assertFalse(console("psihpower survey").contains("minecraft:sea_lantern="));

			// Places the panel relative to the position given through execute.
			assertEquals(1, result(console("execute positioned 70.5 6 67.5 run psihpower panel")), "the ward's inner wall is north of it");
			assertEquals(1, result(console("psihpower fault")));
			assertEquals(1, result(console("execute as rc_a run psihpower kit")));
			// The kit command gives rc_a exactly one repair kit.
			assertEquals(1, onServer(() -> count(a, s -> Spares.is(s, Spares.Kind.KIT))));

			assertEquals(1, result(console("psihpower restore")));
			// Restoring puts the ward's lamp block back.
			assertTrue(withLog("psihdevblocks 72 10 61 72 10 61").contains("[blk] 72, 10, 61 Block{minecraft:sea_lantern}"));
		}
	}

	@Test
	void psihmaniacReportsAndDrivesTheManiac() {
		try (Round r = new Round("silence", "rc_a")) {
			String out = console("psihmaniac status");
			assertEquals(1, result(out));
			// A fresh round's maniac is dormant at its start position.
			assertTrue(out.contains("state=DORMANT") && out.contains("pos=74.5 6.0 61.5"), out);

			assertEquals(1, result(console("psihmaniac noise 70 6 70 10")));
			assertTrue(onServer(() -> ManiacManager.noises().stream()
				.anyMatch(n -> n.radius() == 10 && n.pos().equals(new class_243(70.5, 6, 70.5)))));

			// The wreck target is taken from the position given through execute.
			out = console("execute positioned 75.5 6 71.5 run psihmaniac wreck");
			assertEquals(1, result(out));
			assertTrue(out.contains("Off to smash it"));
			assertTrue(console("psihmaniac status").contains("state=WRECK"));

			assertEquals(1, result(console("psihmaniac chase rc_a")));
			assertTrue(console("psihmaniac status").contains("target=rc_a"));
			assertEquals(1, result(console("psihmaniac stun 40")));
			assertTrue(console("psihmaniac status").contains("state=STUNNED"));

			out = console("psihmaniac path 70 6 72");
			assertEquals(1, result(out));
			// The path report must hold the vanilla route summary and the grid route, whose start
			// block is on y 6 and whose end is the block asked for.
			assertTrue(Pattern.compile("vanilla: \\d+ nodes, end .* reach=true onFurniture=0; grid: from=class_2338\\{x=\\d+, y=6, z=\\d+\\}"
				+ " to=class_2338\\{x=70, y=6, z=72\\} route=\\d+").matcher(out).find(), out);

			out = console("psihmaniac despawn");
			assertEquals(1, result(out));
			assertTrue(out.contains("Removed maniacs: 1"));
			assertTrue(console("psihmaniac spawn 70 6 60").contains("Maniac spawned"));
			// Spawning at block 70 6 60 puts the maniac at the block's centre.
			assertTrue(console("psihmaniac status").contains("pos=70.5 6.0 60.5"));
		}
	}

	@Test
	void psihmaniacCarriesDropsAndChainsDoctors() {
		try (Round r = new Round("silence", "rc_a", "rc_b")) {
			class_3222 b = player("rc_b");
			// aim refuses with 0 while debug is off; with debug on it still gives 0 until someone
			// is carried.
			assertEquals(0, result(console("psihmaniac aim 3")), "aim is for debug mode");
			assertEquals(1, result(console("psihmaniac debug true")));
			assertTrue(ManiacManager.config().debug);
			assertEquals(0, result(console("psihmaniac aim 3")), "nobody is carried or tied");

			// Far enough from the ward cell (74.5 6 62.5) that the carry lasts a while.
			console("psihmaniac despawn");
			// Respawned away from the ward cell so that the carry is still running when aim and
			// drop are tried.
			console("psihmaniac spawn 76 6 73");
			assertEquals(1, result(console("psihmaniac carry rc_a")));
			assertTrue(onServer(Carry::active));
			assertTrue(console("psihmaniac status").contains("state=CARRY"));
			assertEquals(1, result(console("psihmaniac aim 3")));
			assertEquals(1, result(console("psihmaniac drop")));
			assertFalse(onServer(Carry::active));
			// A second drop finds no carry and returns 0.
			assertEquals(0, result(console("psihmaniac drop")), "nothing left to drop");

			String out = console("psihmaniac chain rc_b");
			assertEquals(1, result(out));
			assertTrue(out.contains("[to rc_b] Вас приковали в палате №67"));
			assertTrue(onServer(() -> Capture.isTied(b)));
			// The debug flag lives in the shared config, so it is switched back off before the
			// round closes.
			console("psihmaniac debug false");
		}
	}

	@Test
	void psihnightForcesTheNextNightsModes() {
		// Makes sure the server is up, since psihnight is typed before any Round joins a player.
		Host.start();
		String out = console("psihnight silence hungry");
		assertEquals(1, result(out));
		assertTrue(out.contains("Следующая ночь: [SILENCE, HUNGRY]"));
		try (Round r = new Round(null, "rc_a")) {
			// The round started with the forced modes, in the order they were given.
			assertEquals("SILENCE,HUNGRY", onServer(NightMods::wire));
		}
		// Back to random nights, so later tests are not forced.
		assertTrue(console("psihnight random").contains("Следующая ночь: случайная"));
	}
}
