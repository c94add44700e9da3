/*
 * Checks that an adventure-mode player gets FAIL when using or hitting the lobby's armor stand or
 * using its flower pot, while a creative player gets through. standHealth reads the stand's health
 * on the server thread before and after the refused blow, so a cancelled hit can be told from one
 * that only reports FAIL.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_3222;

/** The example lobby's armor stand (16.5 1 15.5) and flower pot (16 1 25), off limits but to creative players. */
class DecorTest {
	/**
	 * Gathers entities tagged decor_stand inside the box 15..18, 0..3, 14..17 around the stand and
	 * returns the first one's health; -1 when none is found.
	 */
	private static float standHealth() throws Exception {
		return onServer(() -> {
			for (class_1297 e : Host.start().method_30002().method_8333(null, new class_238(15, 0, 14, 18, 3, 17),
				e -> e.method_5752().contains("decor_stand"))) {
				return ((class_1309) e).method_6032();
			}
			return -1f;
		});
	}

	@AfterEach
	void leave() {
		// Runs even when a test fails midway, so the next run can join dc_ann afresh.
		if (player("dc_ann") != null) console("player dc_ann leave");
	}

	@Test
	void decorationIsOffLimitsButToCreativePlayers() throws Exception {
		Host.start();
		console("player dc_ann join");
		console("gamemode adventure dc_ann");
		console("player dc_ann move 15.5 1 16.5");
		float health = standHealth();
		assertTrue(console("player dc_ann use-entity decor_stand").contains("FAIL"));
		assertTrue(console("player dc_ann attack decor_stand").contains("FAIL"));
		// Both readings use the same lookup, so an unchanged value means the attack did nothing to
		// the stand.
		assertEquals(health, standHealth(), "the cancelled blow does no harm");
		console("player dc_ann move 15.5 1 24.5");
		assertTrue(console("player dc_ann use 16 1 25").contains("FAIL"));

		// From here the same uses must pass; the creative attack's console output reports damage
		// to the stand.
		console("gamemode creative dc_ann");
		assertTrue(console("player dc_ann use 16 1 25").contains("PASS"));
		console("player dc_ann move 15.5 1 16.5");
		assertTrue(console("player dc_ann use-entity decor_stand").contains("PASS"));
		assertTrue(console("player dc_ann attack decor_stand").contains("Armor Stand took"));
	}
}
