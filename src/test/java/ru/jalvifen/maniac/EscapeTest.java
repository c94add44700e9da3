/*
 * Plays a whole escape: one doctor holding all six items fixes the exit piece by piece while the
 * other waits inside, then both walk out. fix chains what each fix needs: move to a spot, select
 * the item with hold, hold use on the exit's click box for the given ticks, then wait 9 ticks.
 * Progress is read from ExitScene's bit set of applied steps and from Escape's open flag, and the
 * AfterEach hook ends the round, resets the escape and removes the players so later tests find the
 * exit shut.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/** The six fixes at the example hall's exit, the shutter rising, the gate opening, the doctors getting out. */
class EscapeTest {
	/**
	 * The six items given to es_ann; fix selects each by its id in the hotbar.
	 */
	private static final String[] ITEMS = {"fermented_spider_eye", "glistering_melon_slice", "golden_carrot", "torchflower",
		"sugar", "pufferfish"};

	private static boolean told(String name, String text) throws Exception {
		return Play.messages(player(name)).contains(text);
	}

	// Selects the hotbar slot that holds the item.
	private static void hold(String name, String item) {
		// The slot command's reply names the held item, so slots 0 to 8 are tried in turn and the
		// loop stops at the first that shows it, leaving it selected.
		for (int slot = 0; slot < 9; slot++) {
			if (console("player " + name + " slot " + slot).contains("minecraft:" + item)) return;
		}
		// Only reached when none of the nine slots holds the item.
		fail(name + " carries no " + item);
	}

	// Holds use at the exit's click box nearest to where the doctor stands, with the item in hand; then lets go.
	private static void fix(String name, double x, double z, String item, int ticks) {
		console("player " + name + " move " + x + " 1 " + z);
		hold(name, item);
		console("player " + name + " use-entity psih_exit_click hold " + ticks);
		// Nine idle ticks after the hold, before the next move.
		console("wait 9");
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihescape reset");
		console("wait 2");
		for (String d : new String[] {"es_ann", "es_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void sixFixesOpenTheExitAndTheLastDoctorOutWins() throws Exception {
		Host.start();
		console("player es_ann join");
		console("player es_ben join");
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		// es_ben stands elsewhere so he is still inside when es_ann gets out and hears of each
		// fix.
		console("tp es_ben 50.5 1 48.5");
		for (String item : ITEMS) console("give es_ann minecraft:" + item);

		// The reader stays dark until the box has its fuse and battery; the chain wants the cutters in hand.
		fix("es_ann", 55.5, 45.2, "glistering_melon_slice", 1);
		assertTrue(told("es_ann", "Считыватель не горит: сначала предохранитель и аккумулятор в щиток"));
		// One hint per 15 ticks, as use repeats while held.
		console("wait 6");
		fix("es_ann", 53.5, 45.5, "sugar", 1);
		assertTrue(told("es_ann", "Возьмите в руку кусачки"));
		assertEquals(0, ExitScene.applied());

		// Held 65 ticks with the right item the chain is cut, and applied holds CHAIN's bit alone.
		fix("es_ann", 53.5, 45.5, "fermented_spider_eye", 65);
		assertEquals(ExitScene.Step.CHAIN.bit(), ExitScene.applied());
		assertTrue(told("es_ben", "Главный выход: Цепь на ставне перекушена (1 из 6)"));
		// The cutters stay on the exit: the one who finished a fix loses the item.
		assertEquals(0, onServer(() -> CommandsTest.count(player("es_ann"), s -> s.method_31574(class_1802.field_8711))));
		fix("es_ann", 51.0, 45.5, "sugar", 45);
		fix("es_ann", 51.0, 45.5, "pufferfish", 65);
		// The two fixes at x 51.0 bring power in; powered reads that from the applied bits.
		assertTrue(ExitScene.powered(ExitScene.applied()));
		fix("es_ann", 49.0, 45.5, "golden_carrot", 45);
		fix("es_ann", 55.5, 45.2, "glistering_melon_slice", 35);
		// Five of six fixes are in, so the shutter does not rise yet.
		assertFalse(ExitScene.raising());
		fix("es_ann", 56.8, 45.2, "torchflower", 85);
		assertEquals(ExitScene.ALL, ExitScene.applied());
		// After the sixth fix the shutter rises, but the exit is not yet open.
		assertTrue(ExitScene.raising() || Escape.isOpen());
		assertFalse(Escape.isOpen());

		// RAISE_TICKS later the exit counts as open, and the blocks at 53 1 43 and 52 1 43 show
		// the open gate.
		console("wait " + ExitScene.RAISE_TICKS);
		assertTrue(Escape.isOpen());
		assertTrue(onServer(() -> Host.start().method_30002().method_8320(new class_2338(53, 1, 43)).method_26215()));
		assertTrue(onServer(() -> Host.start().method_30002().method_8320(new class_2338(52, 1, 43))
			.method_27852(class_2246.field_10403)));

		console("tp es_ann 53.5 1 38.5");
		console("wait 2");
		// Once out, es_ann is in the checked game mode, tagged as escaped and no longer a doctor,
		// while the round goes on for es_ben.
		assertEquals(class_1934.field_9219, onServer(() -> player("es_ann").method_68876()));
		assertTrue(onServer(() -> player("es_ann").method_5752().contains(Escape.ESCAPED_TAG)
			&& !ManiacManager.isDoctor(player("es_ann"))));
		assertTrue(onServer(() -> ManiacManager.gameActive(Host.start())), "es_ben is still inside");

		console("tp es_ben 53.5 1 38.5");
		// When the last doctor gets out, the console logs the doctors' win and the round ends.
		String out = console("wait 2");
		assertTrue(out.contains("The doctors win."), out);
		assertFalse(onServer(() -> ManiacManager.gameActive(Host.start())));
	}
}
