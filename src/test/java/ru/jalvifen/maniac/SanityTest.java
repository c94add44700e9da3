/*
 * Sets doctors' sanity with /psihsanity, lets the server tick, then reads Sanity on the server
 * thread and the SanityState and Debuff payloads sent to each player's client. The first two tests
 * place players in light, in the dark, alone or together, and check the change against per-second
 * rates. The third forces each torment and checks its effect, the message or payload that goes
 * with it, and that clear removes it. Every test runs inside a Round and despawns the maniac
 * first, so he plays no part in the results.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/** Sanity rises in light and falls in the dark, company and hurt change it; torments below 35. */
class SanityTest {
	// Alice stands under the ward's lamps (block light 12), Bob alone in the unlit lobby: every 10 ticks she
	// gains 0.25/s and he loses 1.4/s; her client is sent the value and its trend.
	@Test
	void sanityRisesInTheLightAndFallsInTheDark() {
		try (Round r = new Round("silence", "sn_a", "sn_b")) {
			class_3222 a = player("sn_a"), b = player("sn_b");
			console("psihmaniac despawn");
			console("tp sn_a 72.5 6 71.5");
			console("tp sn_b 10.5 1 21.5");
			console("psihsanity sn_a 50");
			console("psihsanity sn_b 50");
			// Worked window: 40 ticks is 2 seconds. In light 50 + 0.25 × 2 = 50.5, inside
			// 50.3–50.8; in the dark 50 − 1.4 × 2 = 47.2, inside 45.7–47.9.
			console("wait 40");
			float sa = onServer(() -> Sanity.get(a)), sb = onServer(() -> Sanity.get(b));
			assertTrue(sa > 50.3F && sa < 50.8F, "in the light: " + sa);
			assertTrue(sb < 47.9F && sb > 45.7F, "in the dark: " + sb);
			assertFalse(onServer(() -> Sanity.inDark(a)));
			assertTrue(onServer(() -> Sanity.inDark(b)));
			String state = Play.last(a, PsihNet.SanityState.class);
			// The value is sent as a fraction of 100, so 50.5 arrives as about 0.505.
			assertEquals(sa / 100F, Float.parseFloat(Play.field(state, "value")), 0.003F);
			// A trend of 1 goes with the rise measured above.
			assertEquals(1, Play.num(state, "trend"));
			assertTrue(Play.payloads(b, PsihNet.SanityState.class).isEmpty(), "a client without the mod is sent nothing");
		}
	}

	// In the dark, a second doctor within 6 blocks turns the fall into a rise; a hit costs 16 at the next
	// update. The round's end puts everyone back to full and tells the clients.
	@Test
	void companyStopsTheFallHurtCostsAndTheRoundsEndRestores() {
		try (Round r = new Round("silence", "sn_c", "sn_d")) {
			class_3222 c = player("sn_c"), d = player("sn_d");
			console("psihmaniac despawn");
			console("tp sn_c 10.5 1 21.5");
			// Two blocks from sn_c, inside the 6-block company range.
			console("tp sn_d 12.5 1 21.5");
			console("psihsanity sn_c 50");
			console("psihsanity sn_d 50");
			console("wait 40");
			float sd = onServer(() -> Sanity.get(d));
			// Together in the dark, sanity rises by about as much as alone in the light.
			assertTrue(sd > 50.3F && sd < 50.9F, "together in the dark: " + sd);
			onServer(() -> d.method_64397(d.method_51469(), d.method_51469().method_48963().method_48830(), 2.0F));
			// 11 ticks is enough for one update to come round, whatever the phase of the 10-tick
			// cycle when the hit landed.
			console("wait 11");
			// Only 15 is required, not 16, to leave room for the rise from company between the two
			// readings.
			assertTrue(onServer(() -> Sanity.get(d)) < sd - 15F, "hurt");

			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			// Ending the round restores full sanity within 2 ticks, and the client is told value
			// 1.0 with trend 0.
			assertEquals(Sanity.MAX, onServer(() -> Sanity.get(c)));
			assertEquals(new PsihNet.SanityState(1.0F, (byte) 0).toString(), Play.last(c, PsihNet.SanityState.class));
		}
	}

	// The torments, forced by /psihsanity: slowness, nausea (a Debuff payload to a client with the mod, the
	// action bar line to one without), clear ends them; a fall downs the doctor; a bad word is refused.
	@Test
	void tormentsTakeHoldAndClearEndsThem() {
		try (Round r = new Round("silence", "sn_e", "sn_f")) {
			class_3222 e = player("sn_e"), f = player("sn_f");
			console("psihmaniac despawn");
			// Puts sn_f below the 35 mark at which torments begin.
			console("psihsanity sn_f 20");
			// A result of 1 means the command succeeded.
			assertEquals(1, result(console("psihsanity sn_f slow")));
			class_1293 slow = onServer(() -> f.method_6112(class_1294.field_5909));
			assertNotNull(slow);
			assertEquals(1, slow.method_5578());
			assertTrue(slow.method_5584() >= 159 && slow.method_5584() <= 240);
			// A player without the mod's client gets the torment as a text line (kept verbatim
			// here).
			assertTrue(Play.told(f, "Ноги ватные…"));
			assertEquals(1, result(console("psihsanity sn_e nausea")));
			// e has the mod's client, so nausea arrives as a Debuff payload of kind 1 lasting 240.
			assertEquals(new FxNet.Debuff((byte) 1, 240).toString(), Play.last(e, FxNet.Debuff.class));
			assertTrue(onServer(() -> e.method_6059(class_1294.field_5916)));

			assertEquals(1, result(console("psihsanity sn_f clear")));
			assertFalse(onServer(() -> f.method_6059(class_1294.field_5909)));
			assertEquals(1, result(console("psihsanity sn_e clear")));
			assertFalse(onServer(() -> e.method_6059(class_1294.field_5916)));
			// After clear, the last Debuff sent is kind 4 with zero length.
			assertEquals(new FxNet.Debuff((byte) 4, 0).toString(), Play.last(e, FxNet.Debuff.class), "each kind is called off");

			assertEquals(1, result(console("psihsanity sn_f fall")));
			assertTrue(onServer(() -> Downed.isDowned(f)));
			String out = console("psihsanity sn_f dance");
			// No result line: an unknown torment word is refused before the command runs.
			assertFalse(out.contains("[result]"), out);
		}
	}
}
