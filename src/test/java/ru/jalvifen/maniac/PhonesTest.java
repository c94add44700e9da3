/*
 * Exercises the example map's two desk phones with fake-player clicks held for given tick counts.
 * After a round starts without a maniac, the test reads the phones through psihphone's dump text:
 * which one is the decoy, ringing or dead, and how often the maniac was fooled. It also checks the
 * chat lines the doctors receive and ph_ann's sanity. The second test checks that a phone does
 * nothing outside a round.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

/** The example's two desk phones, the security post's (47.5 2 49.5) and the chief doctor's (73.5 7 86.5). */
class PhonesTest {
	@AfterEach
	void endRound() {
		console("psihmaniac despawn");
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"ph_ann", "ph_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	// A held dial rings the farthest working phone as a decoy; the maniac reaching it with no doctor near
	// smashes it; a phone ringing by itself is answered with one click and the voice on the line shakes the doctor.
	@Test
	void aDecoyRingsTheManiacSmashesItAndARingIsAnswered() throws Exception {
		Host.start();
		console("player ph_ann join");
		console("player ph_ben join");
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		console("tp ph_ann 47.5 1 48.3");
		console("tp ph_ben 40.5 6 85.5");
		// The phones are (re)built once a second.
		console("wait 20");

		// A short tap only lifts the receiver, once it is let go.
		console("player ph_ann use-entity psih_phone hold 5");
		assertTrue(console("wait 10").contains("В трубке тихо гудит линия"));
		// A 42-tick hold is a full dial; the reply must say a phone rang elsewhere, and dump must
		// list the chief doctor's phone as the decoy.
		String dial = console("player ph_ann use-entity psih_phone hold 42");
		assertTrue(dial.contains("Где-то в здании зазвонил телефон…"), dial);
		assertTrue(console("psihphone ph_ann dump").contains("3 кабинет главврача 73.5 7.0 86.5 decoy"));
		// One ring at a time in the building, and a phone waits before it dials again.
		console("wait 10");
		// Ten ticks later a second full dial is refused with the busy-line message.
		assertTrue(console("player ph_ann use-entity psih_phone hold 42").contains("Короткие гудки. Линия занята"));

		// He is spawned one block from the ringing decoy while ph_ben is over 30 blocks away, and
		// two ticks suffice for him to count as fooled and for that phone to be marked dead.
		console("psihmaniac spawn 72.5 6 87.5");
		console("wait 2");
		String dump = console("psihphone ph_ann dump");
		assertTrue(dump.contains("fooled 1") && dump.contains("кабинет главврача 73.5 7.0 86.5 dead"), dump);
		console("psihmaniac despawn");

		// psihphone ring makes the security post's phone ring by itself, next to ph_ann.
		assertTrue(console("psihphone ph_ann ring").contains("ringing пост охраны"));
		// Sanity is set to 50, so the cost of the call shows as a drop to 45 or below.
		console("psihsanity ph_ann 50");
		console("wait 10");
		assertTrue(console("player ph_ann use-entity psih_phone").contains("SUCCESS"));
		assertTrue(!console("psihphone ph_ann dump").contains("пост охраны 47.5 2.0 49.5 ring"), "answered: no longer ringing");
		console("wait 45");
		float sanity = onServer(() -> Sanity.get(player("ph_ann")));
		assertTrue(sanity <= 45, "the voice on the line costs about 8 sanity: " + sanity);
	}

	// Outside a round a phone does nothing but swallow the click.
	@Test
	void phonesAreDeadBetweenRounds() throws Exception {
		Host.start();
		console("player ph_ann join");
		console("tp ph_ann 47.5 1 48.3");
		console("wait 20");
		String out = console("player ph_ann use-entity psih_phone hold 45");
		// The hold still reports SUCCESS, so the click is used up, but no ring message is printed
		// and dump lists no decoy.
		assertTrue(out.contains("SUCCESS") && !out.contains("зазвонил"), out);
		assertTrue(!console("psihphone ph_ann dump").contains("decoy"));
	}
}
