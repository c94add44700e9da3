/*
 * Exercises capture end to end on a live server. Each test opens a Round with two doctors, drives
 * the maniac with psihmaniac commands (chase, carry, chain) and checks carrying, chains, health
 * and the messages players receive. kick and tap time a jump or a StashTap against the struggle
 * needle, read either from the action bar text or from the last Struggle payload. struggle reads a
 * captive's progress from the last Captives payload. Try-with-resources makes sure each Round is
 * closed even when an assertion fails.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1294;
import net.minecraft.class_1632;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/** The maniac's hit carries a doctor off or chains them in ward 67; jumps, taps, an axe and a colleague free them. */
class CaptureTest {
	/**
	 * The ward 67 position a chained doctor is moved to; it is checked with a 0.01 tolerance.
	 */
	private static final class_243 CELL = Capture.CELL;

	// The maniac chases bob down and his hit puts bob on his shoulder, unhurt; a carried doctor can use nothing.
	// Alice's axe hit stuns him and bob drops.
	@Test
	void theManiacsHitCarriesADoctorOffAndAnAxeHitDropsHim() {
		try (Round r = new Round("silence", "cp_a", "cp_b")) {
			class_3222 b = player("cp_b");
			console("give cp_a minecraft:iron_axe");
			console("tp cp_b 40.5 6 85.5");
			console("tp cp_a 30.5 6 85.5");
			// The maniac spawns between the two doctors: bob is 4 blocks east of it, alice 6
			// blocks west with the axe. Alice is moved up beside it later.
			console("psihmaniac spawn 36.5 6 85.5");
			// The command's result is 1 when it is accepted; chaining someone already held returns
			// 0, as the rescue test shows.
			assertEquals(1, result(console("psihmaniac chase cp_b")));
			// Waits up to 100 ticks, because the carry starts when the maniac's hit lands, not
			// when the command is given.
			assertTrue(Play.waitFor(100, () -> Carry.isCarried(b)), "the maniac's hit took bob up");
			// The entity b rides must be the very maniac instance that is active, which is what
			// makes bob "carried".
			assertSame(onServer(ManiacManager::active), onServer(b::method_5854));
			assertEquals(20.0F, onServer(b::method_6032), "a hit that carries off takes no health");
			assertTrue(Play.told(player("cp_a"), "Маньяк взвалил cp_b на плечо"));
			assertTrue(console("player cp_b use-item").contains("FAIL"), "a carried doctor can use nothing");

			class_243 at = onServer(() -> ManiacManager.active().method_73189());
			// The maniac has moved during the chase, so alice is placed 1.5 blocks along x from
			// where it stands now. Locale.ROOT keeps the decimal point a dot, so the command gets
			// 41.50 and not 41,50 on a locale that uses a decimal comma.
			console(String.format(Locale.ROOT, "player cp_a move %.2f 6 %.2f", at.field_1352 + 1.5, at.field_1350));
			String out = console("player cp_a attack psih_maniac");
			// The server's output is passed as the failure message, so a failing test shows what
			// was printed.
			assertTrue(out.contains("cp_a бьёт маньяка топором — cp_b на свободе"), out);
			assertFalse(onServer(Carry::active));
			assertNull(onServer(b::method_5854));
			assertTrue(onServer(() -> b.method_6059(class_1294.field_5904)), "the dropped doctor runs faster a moment");
			assertTrue(console("psihmaniac status").contains("state=STUNNED"));
		}
	}

	// On the shoulder, bob (without the mod) reads the needle off his action bar and sees the green zone (the
	// carry's own needle says where): a jump just before the zone is a clean kick and the struggle grows; a jump
	// long before it slips back and shakes him.
	@Test
	void jumpsInTheGreenKickOnTheShoulderAndEarlyOnesSlip() {
		try (Round r = new Round("silence", "cp_c", "cp_d")) {
			class_3222 d = player("cp_d");
			// cp_c is parked at 10.5 1 21.5, the same spot round() in BarricadesTest sends stray
			// players to, out of the way of the carry.
			console("tp cp_c 10.5 1 21.5");
			console("tp cp_d 32.5 6 85.5");
			console("psihmaniac spawn 31.5 6 85.5");
			// carry puts cp_d on the shoulder of the maniac one block away directly, without a
			// chase.
			assertEquals(1, result(console("psihmaniac carry cp_d")));
			int before = kick(d, true);
			assertTrue(before > 0, "a clean kick");
			// kick returns the struggle percent after its jump, so a second clean kick must show
			// more than the first.
			int after = kick(d, true);
			assertTrue(after > before, "a second clean kick adds to the first");
			// Nerve is read before the early jump; the slip must cost at least 3.9 of it.
			float nerve = onServer(() -> Sanity.get(d));
			int slipped = kick(d, false);
			assertTrue(slipped < after, "an early jump slips back");
			assertTrue(onServer(() -> Sanity.get(d)) <= nerve - 3.9F, "and costs nerve");
			assertTrue(onServer(Carry::active), "still on the shoulder");
		}
	}

	// Waits for the needle's next run on the player's action bar and jumps a square or two before the zone (or
	// right at the run's start); returns the struggle percent shown once the kick is judged.
	private static int kick(class_3222 p, boolean clean) {
		// A one-slot array lets the lambda keep the last bar it parsed, so a timeout message can
		// show it.
		Play.Bar[] seen = new Play.Bar[1];
		assertTrue(Play.waitFor(80, () -> {
			String text = Play.lastTold(p, "вырваться");
			// No action bar line with the word yet, so the wait keeps polling.
			if (text == null) return false;
			Play.Bar bar = Play.bar(text);
			seen[0] = bar;
			// ahead is how many squares the needle still has to go before the zone; for example,
			// zone 7 and needle 5 give 2. A clean jump waits for ahead 1 or 2, an early jump for
			// needle 0 or 1 at the start of the run. Both require a non-negative needle, since a
			// negative one means no run is going.
			int ahead = Play.carryZone() - bar.needle();
			return bar.needle() >= 0 && (clean ? ahead >= 1 && ahead <= 2 : bar.needle() <= 1);
		}), "the needle ran: " + seen[0]);
		console("player " + p.method_5820() + " jump");
		// Up to 4 ticks for the bar to show a negative needle; only after that is the percent read
		// below the judged one.
		assertTrue(Play.waitFor(4, () -> Play.bar(Play.lastTold(p, "вырваться")).needle() < 0), "the press ended the run");
		return Play.bar(Play.lastTold(p, "вырваться")).percent();
	}

	// Alice has the mod: her client draws the needle from the Struggle payloads and sends a tap (StashTap) on
	// jump. A tap before the zone is a miss, taps just before it are clean; chainHits clean ones break the chains.
	@Test
	void aChainedDoctorBreaksTheChainsWithTimedTaps() {
		try (Round r = new Round("silence", "cp_e", "cp_f")) {
			class_3222 e = player("cp_e");
			// With the maniac gone, only the chain command acts on cp_e.
			console("psihmaniac despawn");
			assertEquals(1, result(console("psihmaniac chain cp_e")));
			// The value must be 0 within 0.01, which means cp_e's position coincides with CELL.
			assertEquals(0.0, onServer(() -> e.method_73189().method_1022(CELL)), 0.01, "taken to ward 67");
			// 18 of the 20 health the first test sees on an unhurt doctor: chaining costs 2.
			assertEquals(18.0F, onServer(e::method_6032), "one heart less");
			assertTrue(onServer(() -> Capture.isTied(e)));
			// Movement reads exactly 0 here and must rise above 0 once cp_e is freed.
			assertEquals(0.0, onServer(() -> e.method_45325(class_5134.field_23719)), 1e-9, "cannot walk");

			tap(e, false);
			// The miss comes first, while struggle is still 0, so it shows that a miss does not
			// push struggle below zero.
			assertEquals(0.0F, struggle(e, "cp_e"), "a miss takes nothing off nothing");
			// chainHits is read from the difficulty so the test follows the configured count. With
			// 4, clean taps 1 to 3 must show 0.25, 0.5 and 0.75, and the 4th breaks the chains.
			int hits = onServer(() -> Difficulty.escape().chainHits());
			for (int i = 1; i < hits; i++) {
				tap(e, true);
				assertEquals((float) i / hits, struggle(e, "cp_e"), 1e-4F, "clean tap " + i);
			}
			tap(e, true);
			// Up to 3 ticks for the last clean tap to free cp_e.
			assertTrue(Play.waitFor(3, () -> !Capture.isTied(e)));
			assertTrue(Play.told(player("cp_f"), "Цепи на cp_e сорваны"));
			assertTrue(onServer(() -> e.method_45325(class_5134.field_23719) > 0), "walks again");
		}
	}

	// Waits until the last Struggle payload shows the needle a square or two before its zone (or at the run's
	// start, for a miss) and taps as the client does; the captive list goes out on the tick of the result.
	private static void tap(class_3222 p, boolean clean) {
		String[] seen = new String[1];
		assertTrue(Play.waitFor(80, () -> {
			String s = Play.last(p, FxNet.Struggle.class);
			seen[0] = s;
			if (s == null) return false;
			// from is where the zone starts, so ahead counts the squares left before it. The rule
			// is the same as in kick: 1 or 2 squares for a clean tap, needle 0 or 1 for a miss.
			int needle = Play.num(s, "needle"), ahead = Play.num(s, "from") - needle;
			return needle >= 0 && (clean ? ahead >= 1 && ahead <= 2 : needle <= 1);
		}), "the needle ran: " + seen[0]);
		// Delivered as if it came from p's client, the same payload the modded client sends on
		// jump.
		Play.fromClient(p, new PsihNet.StashTap());
		// The run ends with the tap (or the chains come off, and no more runs are sent).
		assertTrue(Play.waitFor(4, () -> Play.num(Play.last(p, FxNet.Struggle.class), "needle") < 0 || !Capture.isTied(p)),
				"the tap ended the run");
		// The result field is checked only while p is still tied. After the breaking tap no
		// further Struggle arrives, so the last one would describe the tap before.
		if (onServer(() -> Capture.isTied(p))) {
			assertEquals(clean ? 1 : 2, Play.num(Play.last(p, FxNet.Struggle.class), "result"), "shown as clean (1) or missed (2)");
		}
	}

	// How far the captive's struggle has got, in the last captive list the player's client was sent.
	private static float struggle(class_3222 to, String name) {
		String list = Play.last(to, PsihNet.Captives.class);
		assertNotNull(list);
		// The text is cut from this captive's entry onward, so Play.field finds this captive's
		// struggle value and not an earlier captive's.
		return Float.parseFloat(Play.field(list.substring(list.indexOf("Captive[name=" + name + ",")), "struggle"));
	}

	// A colleague holding use on a chained doctor fills the rescue bar (StashState to a client with the mod);
	// a short break keeps what was done, and the chains come off when it is full.
	@Test
	void aColleagueHoldingUseTakesTheChainsOff() {
		try (Round r = new Round("silence", "cp_g", "cp_h")) {
			class_3222 g = player("cp_g"), h = player("cp_h");
			console("psihmaniac despawn");
			assertEquals(1, result(console("psihmaniac chain cp_h")));
			assertEquals(0, result(console("psihmaniac chain cp_h")), "already held");
			assertTrue(console("player cp_h use-item").contains("FAIL"), "a chained doctor can use nothing");
			// cp_g is moved within reach of the chained cp_h.
			console("player cp_g move 74.5 6 64.5");
			assertTrue(console("player cp_g use-entity doctor hold 20").contains("SUCCESS"));
			String bar = Play.last(g, PsihNet.StashState.class);
			float progress = Float.parseFloat(Play.field(bar, "progress"));
			// 20 ticks of holding must fill more than 0.15 and less than 0.5 of the bar: progress
			// is made, but the rescue is far from done.
			assertTrue(bar.contains("active=true") && progress > 0.15F && progress < 0.5F, "the rescue bar: " + bar);
			console("wait 20");
			assertTrue(Play.last(g, PsihNet.StashState.class).contains("active=false"), "let go: the bar is put away");
			assertTrue(onServer(() -> Capture.isTied(h)));
			console("player cp_g use-entity doctor hold 70");
			assertFalse(onServer(() -> Capture.isTied(h)));
			assertTrue(Play.told(h, "Цепи с cp_h сняты — помог cp_g"));
			// The freed doctor gets the same brief effect as bob did when he was dropped in the
			// first test.
			assertTrue(onServer(() -> h.method_6059(class_1294.field_5904)));
		}
	}

	// On the last heart the maniac's hit kills instead; a held doctor takes no ordinary damage; the round's end
	// lets everyone go.
	@Test
	void theLastHeartKillsHeldDoctorsTakeNoHarmAndTheRoundsEndFreesThem() {
		try (Round r = new Round("silence", "cp_i", "cp_j")) {
			class_3222 i = player("cp_i"), j = player("cp_j");
			// The active maniac is used as the damage source, so the hit counts as the maniac's.
			class_1632 mob = onServer(ManiacManager::active);
			onServer(() -> {
				// j is brought down to 2.0F health before a 5-point hit from the maniac, so the
				// last-heart rule applies and the hit kills instead of carrying off.
				j.method_6033(2.0F);
				return j.method_64397(j.method_51469(), j.method_51469().method_48963().method_48812(mob), 5.0F);
			});
			assertTrue(onServer(j::method_29504), "killed on the last heart");
			// A kill leaves j neither carried nor tied.
			assertFalse(onServer(() -> Carry.isCarried(j) || Capture.isTied(j)));

			assertEquals(1, result(console("psihmaniac chain cp_i")));
			// Damage from a source other than the maniac is refused for a chained doctor, and
			// health stays at the 18 the chain left.
			assertFalse(onServer(() -> i.method_64397(i.method_51469(), i.method_51469().method_48963().method_48830(), 4.0F)));
			assertEquals(18.0F, onServer(i::method_6032));
			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			assertFalse(onServer(() -> Capture.isTied(i)));
			assertTrue(onServer(() -> i.method_45325(class_5134.field_23719) > 0));
			// Compared by toString, the same text form Play.last returns, so the last Captives
			// sent must be the empty list.
			assertEquals(new PsihNet.Captives(List.of()).toString(), Play.last(i, PsihNet.Captives.class), "the client's list is emptied");
		}
	}
}
