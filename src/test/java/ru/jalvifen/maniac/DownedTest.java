/*
 * Knocks doctors down from the console inside a Round, a try-with-resources helper that starts a
 * round for the named players and ends it on close. Each test checks the server's Downed state, an
 * attribute of the player that reads zero while he lies, the actions refused to him, and what the
 * mod's client payloads FallenList and StashState carry, read back through Play.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;
import net.minecraft.class_5134;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/** A fallen doctor lies until a colleague lifts them by holding use (or until they rise by themselves). */
class DownedTest {
	// Bob's legs give way: he lies (no walking, no using or hitting), clients with the mod list him with the
	// 900 ticks to his own rise. Alice holds use on him: her bar fills (StashState), a break of more than 7
	// ticks drops the bar but keeps the progress, and 60 ticks of holding in all get him up.
	@Test
	void aFallenDoctorLiesUntilAColleagueHoldsUseOnHim() {
		try (Round r = new Round("silence", "dn_a", "dn_b")) {
			class_3222 a = player("dn_a"), b = player("dn_b");
			// With the maniac gone nothing else acts on the two doctors, who are placed two blocks
			// apart.
			console("psihmaniac despawn");
			console("tp dn_a 72.5 6 71.5");
			console("tp dn_b 74.5 6 71.5");
			// result parses the command's reply: 1 when the fall took effect, 0 when the doctor is
			// already down.
			assertEquals(1, result(console("psihsanity dn_b fall")));
			assertTrue(onServer(() -> Downed.isDowned(b)));
			assertEquals(0, result(console("psihsanity dn_b fall")), "already down");
			// The attribute the test takes as his walking is exactly zero while down and is
			// checked positive again after he is lifted.
			assertEquals(0.0, onServer(() -> b.method_45325(class_5134.field_23719)), 1e-9);
			assertTrue(console("player dn_b use-item").contains("FAIL"));
			assertTrue(console("player dn_b attack dn_a").contains("FAIL"));
			console("wait 1");
			String fallen = Play.last(a, FxNet.FallenList.class);
			assertEquals("dn_b", Play.field(fallen, "name"));
			// ticksLeft counts down from Downed.GETUP_TICKS; after one tick of waiting it must lie
			// above 880 and at most the full count, which leaves 20 ticks of slack from 900.
			assertTrue(Play.num(fallen, "ticksLeft") > 880 && Play.num(fallen, "ticksLeft") <= Downed.GETUP_TICKS, fallen);

			assertTrue(console("player dn_a use-entity doctor hold 30").contains("SUCCESS"));
			String bar = Play.last(a, PsihNet.StashState.class);
			float progress = Float.parseFloat(Play.field(bar, "progress"));
			// Thirty of the 60 ticks a lift needs give a progress near 0.5; the range 0.45 to 0.65
			// allows for the ticks at which the hold starts and ends.
			assertTrue(bar.contains("active=true") && progress >= 0.45F && progress < 0.65F, bar);
			assertEquals("поднимаю…", Play.field(bar, "label"));
			// Twenty idle ticks are well past the 7-tick break, so the bar goes inactive while the
			// 30 ticks already held stay counted.
			console("wait 20");
			assertTrue(Play.last(a, PsihNet.StashState.class).contains("active=false"), "let go: the bar is put away");
			assertTrue(onServer(() -> Downed.isDowned(b)));
			// Thirty more ticks bring the total to 60 and lift him, with no wait needed before the
			// check.
			console("player dn_a use-entity doctor hold 30");
			assertFalse(onServer(() -> Downed.isDowned(b)));
			assertTrue(Play.told(b, "Вас поднял dn_a"));
			assertTrue(Play.told(a, "Вы подняли dn_b"));
			assertTrue(onServer(() -> b.method_45325(class_5134.field_23719) > 0));
			assertTrue(console("player dn_b use-item").contains("PASS"));
			console("wait 1");
			// Once no one is down an empty FallenList is sent; the last payload's text is compared
			// with an empty list's toString.
			assertEquals(new FxNet.FallenList(List.of()).toString(), Play.last(a, FxNet.FallenList.class));
		}
	}

	// A fallen doctor cannot lift another; the round's end stands everyone up.
	@Test
	void aFallenDoctorCannotLiftAndTheRoundsEndStandsEveryoneUp() {
		try (Round r = new Round("silence", "dn_c", "dn_d")) {
			class_3222 c = player("dn_c"), d = player("dn_d");
			console("psihmaniac despawn");
			console("tp dn_c 72.5 6 71.5");
			console("tp dn_d 74.5 6 71.5");
			assertEquals(1, result(console("psihsanity dn_c fall")));
			assertEquals(1, result(console("psihsanity dn_d fall")));
			// A downed doctor's hold is refused with FAIL even at 70 ticks, more than the 60 a
			// lift needs.
			assertTrue(console("player dn_c use-entity doctor hold 70").contains("FAIL"));
			assertTrue(onServer(() -> Downed.isDowned(d)));
			// Clearing the game flag ends the round, and two ticks later both stand and the
			// attribute is positive again.
			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			assertFalse(onServer(() -> Downed.isDowned(c) || Downed.isDowned(d)));
			assertTrue(onServer(() -> d.method_45325(class_5134.field_23719) > 0));
		}
	}
}
