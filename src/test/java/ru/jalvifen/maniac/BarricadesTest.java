/*
 * Drives the barricade rules end to end through console commands on the test server. round()
 * starts the example game with the named doctors and moves everyone else out of it. Each test then
 * has players move and hold use on the one door at DOOR, while wedged(), door() and props() read
 * the server's state on its own thread. After each test the round is ended through the maniac_cure
 * scoreboard, the maniac is despawned and this file's players log out, so every test starts from
 * the same lobby.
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

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

/** A doctor wedges the ward's wooden door with a prop by holding use, takes it back; the maniac breaks it. */
class BarricadesTest {
	/**
	 * The one door both tests act on. The standing spots are set relative to it: z 68 is within
	 * reach, z 70.5 is out of reach.
	 */
	private static final class_2338 DOOR = new class_2338(72, 6, 66);

	/**
	 * Read through onServer so the check runs on the server thread, not the test thread.
	 */
	private static boolean wedged() throws Exception {
		return onServer(() -> Barricades.isBarricaded(DOOR));
	}

	private static class_2680 door() throws Exception {
		return onServer(() -> Host.start().method_30002().method_8320(DOOR));
	}

	/**
	 * Adds up the stack sizes of prop items over every inventory slot, so a single stack of 3
	 * props reads 3; this lets the tests see one wedge leave the doctor and come back.
	 */
	private static int props(String name) throws Exception {
		return onServer(() -> {
			int n = 0;
			var inv = player(name).method_31548();
			for (int i = 0; i < inv.method_5439(); i++) {
				class_1799 s = inv.method_5438(i);
				if (Barricades.isProp(s)) n += s.method_7947();
			}
			return n;
		});
	}

	// A round with these doctors and a quiet night; the round's maniac is sent away. Props come 40 ticks in.
	// Players another test left online are no doctors of it and wait in the lobby.
	static void round(String... doctors) {
		// Makes sure the server is up before the console commands below run.
		Host.start();
		for (String d : doctors) console("player " + d + " join");
		// Players online but not named here are collected before the game starts. Afterwards they
		// lose the doctor and in_game tags and are parked away, so the round counts only the named
		// doctors.
		List<String> strays = new ArrayList<>();
		for (class_3222 p : Host.start().method_3760().method_14571()) {
			if (!List.of(doctors).contains(p.method_5820())) strays.add(p.method_5820());
		}
		console("psihnight SILENCE");
		console("function example:start_game");
		for (String n : strays) {
			console("tag " + n + " remove doctor");
			console("tag " + n + " remove in_game");
			console("tp " + n + " 10.5 1 21.5");
		}
		// The maniac is despawned so it cannot reach the door while the wedging is tested; the
		// first test spawns its own later.
		console("psihmaniac despawn");
		// The round's first tick: what starts with a round (flashlights switched off, props counted) has seen it.
		console("wait 1");
	}

	@AfterEach
	void endRound() {
		// Setting $game_active to 0 ends a round that is still running. The tests show that the
		// round's end removes wedges and restores a broken door, so the next test finds the door
		// plain.
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		console("wait 2");
		// Only this file's players are made to leave, and only those still online.
		for (String d : new String[] {"br_ann", "br_ben", "br_cat"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aDoctorWedgesTheDoorTakesTheWedgeBackAndTheManiacBreaksIt() throws Exception {
		round("br_ann");
		console("wait 45");
		// By 45 ticks the 40-tick hand-out has happened, so the count read here is the full set
		// given to br_ann.
		int given = props("br_ann");
		assertTrue(given > 0, "props handed out 40 ticks into the round");
		console("player br_ann move 72.5 6 68");
		// A 40-tick hold from z 68, two blocks from the door at z 66, is both long enough and
		// close enough. The second test shows the same hold failing from z 70.5.
		assertTrue(console("player br_ann use 72 6 66 hold 40").contains("SUCCESS"));
		assertTrue(wedged());
		// Wedging takes exactly one prop: if 3 were given, 2 remain.
		assertEquals(given - 1, props("br_ann"));
		assertFalse(door().method_11654(class_2323.field_10945), "still shut");

		console("wait 10");
		// A 24-tick hold on a wedged door takes the wedge back, although a 20-tick hold is too
		// short to put one in.
		console("player br_ann use 72 6 66 hold 24");
		assertFalse(wedged(), "taken back");
		assertEquals(given, props("br_ann"), "the prop comes back");

		console("wait 10");
		console("player br_ann use 72 6 66 hold 40");
		assertTrue(wedged());
		// The doctor goes away; the maniac, sent through the door from the north room, bashes it down.
		console("player br_ann move 26.5 6 85.5");
		// The maniac spawns north of the door at z 62.5 and is sent south to z 70.5, so its path
		// runs through the wedged door.
		console("psihmaniac spawn 72.5 6 62.5");
		console("psihdevgo 72.5 6 70.5");
		// Polls in 20-tick steps, at most 20 times (400 ticks), and stops as soon as door()
		// reports the state the assertion below calls broken.
		for (int i = 0; i < 20 && !door().method_26215(); i++) console("wait 20");
		assertTrue(door().method_26215(), "the door is broken");
		// A broken door is no longer counted as wedged.
		assertFalse(wedged());

		// The round's end puts the broken door back.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		// After the round ends, the block at DOOR is a door again.
		assertTrue(door().method_26204() instanceof class_2323);
	}

	// A short hold, a hold from too far and a hold outside a round do not wedge; a wedged door does not open
	// for another doctor's click.
	@Test
	void theRulesOfWedging() throws Exception {
		round("br_ben", "br_cat");
		console("wait 45");
		console("player br_ben move 72.5 6 68");
		// A 20-tick hold is below what wedging needs; the 40-tick hold in the first test succeeds.
		console("player br_ben use 72 6 66 hold 20");
		assertFalse(wedged(), "held too briefly");
		console("wait 10");
		// Two and a half blocks further back than the spot that works, so the same 40-tick hold
		// fails on distance alone.
		console("player br_ben move 72.5 6 70.5");
		console("player br_ben use 72 6 66 hold 40");
		assertFalse(wedged(), "out of reach");

		console("player br_ben move 72.5 6 68");
		console("player br_ben use 72 6 66 hold 40");
		assertTrue(wedged());
		console("player br_cat move 71.5 6 68");
		console("player br_cat slot 8");
		// br_cat stands one block west, switches to slot 8 and clicks once without holding. On a
		// wedged door that plain click neither opens it nor removes the wedge.
		console("player br_cat use 72 6 66");
		assertTrue(wedged());
		assertFalse(door().method_11654(class_2323.field_10945), "a wedged door does not open");

		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		assertFalse(wedged(), "the round's end takes the wedges out");
		// A fresh prop is put into br_ben's hand on the server thread, so the failure that follows
		// is down to the missing round and not to a missing prop.
		onServer(() -> {
			player("br_ben").method_6122(class_1268.field_5808, Barricades.createProp());
			return null;
		});
		console("player br_ben use 72 6 66 hold 40");
		assertFalse(wedged(), "no round");
		// Outside a round the click is the door's own: it swings open; shut it again for the next test.
		if (door().method_11654(class_2323.field_10945)) console("player br_cat use 72 6 66");
		// This check runs whether or not the click was needed, so a door left open either way
		// fails here rather than in the next test.
		assertFalse(door().method_11654(class_2323.field_10945));
	}
}
