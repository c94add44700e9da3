/*
 * Checks the lobby's four mannequins and how looks are dealt. Using a mannequin changes the
 * player's look unless the 12-tick cooldown is still running; a round start then gives players who
 * did not choose a look one of the least worn ones. Skins.look is read on the server thread.
 * outfit() reads the Outfits payload, which only the player holding the mod's client receives, so
 * those checks run only when client is true. endRound clears the round and removes both players
 * after each test.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_11891;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import ru.jalvifen.maniac.net.PsihNet;
import standin.Launcher;

/** The lobby's four mannequins (summoned by Skins at start), a look put on by hand, looks dealt at round start. */
class SkinsTest {
	// The look the local player's client was last told this player wears, or -1.
	private static int outfit(String client, String wearer) {
		// The wearer is found by UUID in the last Outfits payload; -1 when that payload has no
		// entry for them.
		Matcher look = Pattern.compile("Outfit\\[player=" + player(wearer).method_5667() + ", look=(\\d+)]")
			.matcher(Play.last(player(client), PsihNet.Outfits.class));
		return look.find() ? Integer.parseInt(look.group(1)) : -1;
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"sk_ann", "sk_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aMannequinChangesTheLookAndARoundDealsTheRest() throws Exception {
		Host.start();
		// Counts the entities tagged psih_stand in the lobby box; exactly four means no extra
		// copies were placed.
		int stands = onServer(() -> Host.start().method_30002().method_8390(class_11891.class,
			new class_238(3, 0, 14, 17, 6, 26), e -> e.method_5752().contains("psih_stand")).size());
		assertEquals(4, stands);

		console("player sk_ann join");
		console("player sk_ben join");
		// The first to join has the mod's client (and gets Outfits), unless another test left its player behind.
		boolean client = player("sk_ann") == Launcher.localPlayer();
		// The surgeon's stand (6.5 1 19.5), then, after the 12-tick cooldown, the orderly's (13.5 1 19.5).
		console("player sk_ann move 6.5 1 21");
		String surgeon = console("player sk_ann use-entity psih_stand");
		// Either reply is accepted, because sk_ann may already be wearing the surgeon's look when
		// she reaches the stand.
		assertTrue(surgeon.contains("Вы переоделись: хирург") || surgeon.contains("Вы уже в этом: хирург"), surgeon);
		console("player sk_ann move 13.5 1 21");
		assertTrue(console("player sk_ann use-entity psih_stand").contains("SUCCESS"));
		// The use succeeded but changed nothing, because it came inside the cooldown.
		assertEquals(Skins.Look.SURGEON, onServer(() -> Skins.look(player("sk_ann"))), "inside the cooldown: no change");
		console("wait 12");
		assertTrue(console("player sk_ann use-entity psih_stand").contains("Вы переоделись: медбрат"));
		assertEquals(Skins.Look.ORDERLY, onServer(() -> Skins.look(player("sk_ann"))));
		console("wait 11");
		if (client) assertEquals(Skins.Look.ORDERLY.ordinal(), outfit("sk_ann", "sk_ann"));
		// A survival player's attack on a stand fails.
		assertTrue(console("player sk_ann attack psih_stand").contains("FAIL"), "only creative players hit the stands");

		// The round deals sk_ben one of the least worn looks; sk_ann's own pick survives the deal.
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		// The 11-tick wait gives the deal and its Outfits update time to arrive before the checks.
		console("wait 11");
		assertEquals(Skins.Look.ORDERLY, onServer(() -> Skins.look(player("sk_ann"))));
		Skins.Look dealt = onServer(() -> Skins.look(player("sk_ben")));
		// The look sk_ann already wears counts as worn, so it is not dealt to sk_ben.
		assertNotEquals(Skins.Look.ORDERLY, dealt, "the worn look is not dealt again");
		if (client) {
			assertEquals(Skins.Look.ORDERLY.ordinal(), outfit("sk_ann", "sk_ann"));
			assertEquals(dealt.ordinal(), outfit("sk_ann", "sk_ben"));
		}
	}
}
