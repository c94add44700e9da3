/*
 * Exercises the maniac's life cycle against a running server. Doctors are fake players joined by
 * console command, ticks are advanced with wait, and state, awareness, health and the active body
 * are read on the server thread through ManiacManager. round is shared setup that other test
 * classes call as well: it joins the named doctors, starts the example game and untags leftover
 * players. Each test places doctors and the maniac at fixed spots in the example map, then waits
 * with tick limits for the brain to reach the expected states.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1632;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/** The maniac of a round, driven by the server's ticks and what the doctors do. */
class ManiacTest {
	private static ManiacBrain.State state() throws Exception {
		// Null when there is no maniac brain, as after a despawn.
		return onServer(() -> ManiacManager.brain() == null ? null : ManiacManager.brain().state());
	}

	// Waits up to the given ticks for one of the states; the state it ends in.
	private static ManiacBrain.State awaitState(int ticks, Set<ManiacBrain.State> wanted) throws Exception {
		// The check comes before each tick, so a state already wanted returns at once; after the
		// tick limit it returns whatever state holds, and the caller asserts on that.
		for (int i = 0; i < ticks && !wanted.contains(state()); i++) console("wait 1");
		return state();
	}

	// The hotbar slot the doctor scrolls to for the axe just given.
	private static int axeSlot(String name) throws Exception {
		return onServer(() -> {
			// Scans hotbar slots 0 to 8 for the item; -1 when none holds it.
			for (int i = 0; i < 9; i++) {
				if (player(name).method_31548().method_5438(i).method_31574(class_1802.field_8475)) return i;
			}
			return -1;
		});
	}

	private static String at(class_243 v) {
		// Locale.ROOT keeps the decimal point a dot whatever the JVM's locale, since the text goes
		// into a move command.
		return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.field_1352, v.field_1351, v.field_1350);
	}

	static void round(String... doctors) {
		Host.start();
		for (String d : doctors) console("player " + d + " join");
		// Players another test left online are not doctors of this round.
		List<String> strays = new ArrayList<>();
		// Listed after the joins, so anyone online who is not a named doctor is a stray from an
		// earlier test.
		for (class_3222 p : Host.start().method_3760().method_14571()) {
			String n = p.method_5820();
			if (!List.of(doctors).contains(n)) strays.add(n);
		}
		console("function example:start_game");
		// Untagging comes after start_game, so the tags that function gives strays are taken back.
		for (String n : strays) {
			console("tag " + n + " remove doctor");
			console("tag " + n + " remove in_game");
		}
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		for (String d : new String[] {"mt_bait", "mt_axe", "mr_doc", "mv_dan", "mv_eve"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	// Killed during a round he comes back asleep; the countdown runs for doctors without the mod, he wakes
	// and walks the patrol grid, spots a doctor in the lit ward, gives chase, and an axe stuns him.
	@Test
	void heRespawnsWakesPatrolsChasesAndAnAxeStunsHim() throws Exception {
		round("mt_bait", "mt_axe");
		console("player mt_bait move 26 6 85");
		console("player mt_axe move 27 1 92");
		console("psihmaniac spawn 74.5 6 61.5");
		// The first body; after the kill, the loop waits up to 30 ticks for ManiacManager to hold
		// a different one.
		class_1632 first = onServer(ManiacManager::active);
		assertTrue(console("kill @e[tag=psih_maniac]").contains("Killed"));
		for (int i = 0; i < 30 && onServer(ManiacManager::active) == first; i++) console("wait 1");
		class_1632 second = onServer(ManiacManager::active);
		assertEquals(ManiacBrain.State.DORMANT, state());
		assertNotNull(second);
		assertNotSame(first, second, "a fresh body");
		assertTrue(first.method_31481());

		// Up to 120 ticks for the sleep countdown to end in PATROL.
		assertEquals(ManiacBrain.State.PATROL, awaitState(120, Set.of(ManiacBrain.State.PATROL)));
		for (String d : new String[] {"mt_bait", "mt_axe"}) {
			class_3222 p = player(d);
			// Players tagged psih_client are not checked for the chat countdown; only the others
			// must have been told.
			if (!p.method_5752().contains("psih_client")) {
				assertTrue(Play.lastTold(p, "Маньяк проснётся через") != null, d);
			}
		}
		console("wait 60");
		// More than one waypoint means a grid to walk has been built.
		assertTrue(onServer(() -> ManiacManager.grid().waypoints.size()) > 1);
		// Distance from the spawn point after 60 ticks; more than 2 blocks shows he moved.
		double walked = onServer(() -> second.method_73189().method_1022(new class_243(74.5, 6, 61.5)));
		assertTrue(walked > 2.0, "he left the spawn along the grid: " + walked);
		assertFalse(Set.of(ManiacBrain.State.CHASE, ManiacBrain.State.ATTACK).contains(state()), "nobody in sight yet");

		// He is put back at the spawn with the bait two blocks away along x, and has up to 60
		// ticks to enter any hunting state.
		console("tp @e[tag=psih_maniac] 74.5 6 61.5");
		console("player mt_bait move 72.5 6 61.5");
		ManiacBrain.State hunting = awaitState(60, Set.of(ManiacBrain.State.CHASE, ManiacBrain.State.ATTACK, ManiacBrain.State.CARRY));
		assertTrue(Set.of(ManiacBrain.State.CHASE, ManiacBrain.State.ATTACK, ManiacBrain.State.CARRY).contains(hunting), "state " + hunting);
		// The brain's awareness of the bait must have reached the config's suspectAt threshold.
		assertTrue(onServer(() -> ManiacManager.brain().awareness(player("mt_bait"))) >= ManiacManager.config().suspectAt);

		console("give mt_axe minecraft:iron_axe");
		console("player mt_axe slot " + axeSlot("mt_axe"));
		class_243 him = onServer(second::method_73189);
		// The axe holder stands 0.6 blocks off along x, so the attack is in reach.
		console("player mt_axe move " + at(him.method_1031(0.6, 0, 0)));
		String hit = console("player mt_axe attack psih_maniac");
		// The fake player's attack is reported refused, yet the brain still goes to STUNNED and
		// his health stays at 40.
		assertTrue(hit.contains("refused"), hit);
		assertEquals(ManiacBrain.State.STUNNED, state());
		assertTrue(Play.lastTold(player("mt_axe"), "Маньяк оглушён") != null);
		assertEquals(40.0F, onServer(second::method_6032), "a doctor's axe does not hurt him");
	}

	// Unmasked in a doctor's sight he vanishes; the round ends while he is gone and the next one starts at once
	// without a new spawn: he hunts in it visible again.
	@Test
	void aManiacGoneWhenTheRoundEndsIsVisibleInTheNext() throws Exception {
		Host.start();
		console("player mv_dan join modded");
		console("player mv_eve join modded");
		console("psihnight SILENCE");
		round("mv_dan", "mv_eve");
		console("wait 20");
		console("player mv_dan move 10.5 1 21.5");
		console("player mv_eve move 72.5 6 61.5");
		// mv_dan is far away at 10.5 1 21.5, while mv_eve stands two blocks from the point given
		// to psihdevgo.
		console("psihdevgo 74.5 6 61.5");
		assertTrue(console("psihmaniac disguise mv_dan").contains("disguised as mv_dan"));
		console("psihmaniac disguise stop");
		// After the disguise ends he must be VANISHED, and method_5767 must report true; it must
		// report false again in the next round.
		assertEquals(ManiacBrain.State.VANISHED, state());
		class_1632 him = onServer(ManiacManager::active);
		assertTrue(onServer(him::method_5767));

		// Two ticks after each flag change let the server see the end and then the new start;
		// start_game is not run again, so no new spawn happens.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		console("scoreboard players set $game_active maniac_cure 1");
		console("wait 2");
		// He must still be the same body.
		assertEquals(him, onServer(ManiacManager::active));
		assertFalse(Set.of(ManiacBrain.State.IDLE, ManiacBrain.State.VANISHED).contains(state()), "state " + state());
		assertFalse(onServer(him::method_5767));
	}

	// Asleep he ignores a hit; without a round a killed maniac is not replaced.
	@Test
	void aSleepingManiacIgnoresHitsAndOutsideARoundStaysDead() throws Exception {
		round("mr_doc");
		console("player mr_doc move 73.5 6 61.5");
		console("psihmaniac spawn 74.5 6 61.5");
		console("give mr_doc minecraft:iron_axe");
		console("player mr_doc slot " + axeSlot("mr_doc"));
		console("wait 25");
		console("player mr_doc attack psih_maniac");
		// After 25 ticks he is still DORMANT, and the axe hit must leave him so rather than stun
		// him.
		assertEquals(ManiacBrain.State.DORMANT, state());

		console("scoreboard players set $game_active maniac_cure 0");
		console("kill @e[tag=psih_maniac]");
		console("wait 25");
		// With the round flag at 0, there is still no active maniac 25 ticks after the kill, where
		// during a round a new body appeared within 30.
		assertTrue(console("psihmaniac status").contains("no active maniac"));
	}
}
