/*
 * Drives a blackout end to end through console commands and the panel's lever entities, and checks
 * the outcome on the block level, the lit-wing mask of Power and the messages each doctor was
 * shown. Each test starts its own round with one doctor, and endRound ends the round and removes
 * that doctor, so the tests do not depend on each other's order. Block ids are read through block
 * on the server thread. The first test also stands in for a restart by calling Power.recover
 * directly.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * A blackout swaps the lamps for their dark twins and saves them; a lever on the panel relights its wing; a
 * wiring fault is mended with a repair kit; a saved blackout is put back at start.
 */
class PowerTest {
	/**
	 * Written by the cut and removed once recover has put the lamps back; the first test checks
	 * both.
	 */
	private static final Path SAVED = Path.of("config", "jalvifen-power.json");
	// The ward's ceiling lamp (east wing) and the first-floor doctor start's (west wing).
	private static final class_2338 WARD_LAMP = new class_2338(72, 10, 61);
	/**
	 * In the west wing, which no lever is pulled for, so it is still dark when recover runs.
	 */
	private static final class_2338 WEST_LAMP = new class_2338(26, 9, 85);

	/**
	 * The registry id of the block at pos, read on the server thread, so it can be compared with
	 * strings such as "minecraft:sea_lantern".
	 */
	private static String block(class_2338 pos) throws Exception {
		return onServer(() -> class_7923.field_41175.method_10221(Host.start().method_30002().method_8320(pos).method_26204())
				.toString());
	}

	private static boolean lit(int wing) {
		// Shift binds tighter than &, so wing 2 tests the mask's bit 4 (1 << 2).
		return (Power.litWings() & 1 << wing) != 0;
	}

	/**
	 * True if any line the player was shown since joining starts with that text.
	 */
	private static boolean told(String name, String start) {
		return Play.lastTold(player(name), start) != null;
	}

	// The doctor stands on the panel's floor point, in front of its levers.
	private static void toPanel(String name) {
		class_243 at = PowerPanel.pos();
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so the
		// tp command can parse the coordinates.
		console(String.format(Locale.ROOT, "tp %s %.2f %.2f %.2f", name, at.field_1352, at.field_1351, at.field_1350));
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		// Each test joins only one of these two doctors, so the other is skipped when not online.
		for (String d : new String[] {"pw_ann", "pw_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aBlackoutIsRelitByTheLeversAndAFaultMendedWithAKit() throws Exception {
		BarricadesTest.round("pw_ann");
		console("wait 35");
		// Checks that the ward lamp's block centre lies in the east wing, because lever1 is
		// expected to relight exactly that lamp.
		assertEquals(Power.EAST, Power.wing(WARD_LAMP.method_10263() + 0.5, WARD_LAMP.method_10260() + 0.5));
		// The command's result is the number of lamps put out, and it must not be zero.
		assertTrue(CommandsTest.result(console("psihpower cut")) > 0, "lamps were put out");
		assertTrue(Power.isOff());
		assertEquals("minecraft:dark_prismarine", block(WARD_LAMP), "sea lantern swapped for dark prismarine");
		assertTrue(Files.isRegularFile(SAVED), "the lit states are saved");

		toPanel("pw_ann");
		// Holding use on the lever entity for 80 ticks throws it; the plain name has to match the
		// panel the doctor was moved to.
		console("player pw_ann use-entity psih_panel_lever1 hold 80");
		assertTrue(lit(Power.EAST));
		assertEquals("minecraft:sea_lantern", block(WARD_LAMP), "the east wing's lamp is back");
		assertTrue(told("pw_ann", "Свет в крыле «Восток» вернулся"));

		// Only works during a blackout, which the cut above started; theRulesOfThePanel checks the
		// refusal.
		assertTrue(console("psihpower fault").contains("[result] 1"));
		console("player pw_ann use-entity psih_panel_lever0 hold 80");
		assertTrue(told("pw_ann", "Щиток закоротило!"));
		// A shorted lever springs back, so the north wing stays dark after the first throw.
		assertFalse(lit(Power.NORTH), "the shorted lever is thrown back");
		// A second, shorter use only reports the sparks and the need for a kit.
		console("player pw_ann use-entity psih_panel_lever0 hold 20");
		assertTrue(told("pw_ann", "Рубильник «Север» искрит · нужен ремкомплект"));

		onServer(() -> {
			// Puts a repair kit straight into the doctor's hand, on the server thread.
			player("pw_ann").method_6122(class_1268.field_5808, Spares.create(Spares.Kind.KIT));
			return null;
		});
		console("wait 10");
		// Mending needs a longer hold (240 ticks) than a plain throw (80).
		console("player pw_ann use-entity psih_panel_lever0 hold 240");
		assertTrue(told("pw_ann", "Щиток починен"));
		// The held stack is empty afterwards, so the kit was consumed by the repair.
		assertTrue(onServer(() -> player("pw_ann").method_6047().method_7960()), "the kit is used up");
		console("wait 10");
		// Once mended, the lever throws normally and the north wing lights.
		console("player pw_ann use-entity psih_panel_lever0 hold 80");
		assertTrue(lit(Power.NORTH));

		// A server that stopped in the blackout finds the file at start and puts the rest of the lamps back.
		assertEquals("minecraft:dark_prismarine", block(WEST_LAMP));
		// Called on the server thread with the running server, as the mod's start-up would do.
		onServer(() -> {
			Power.recover(Host.start());
			return null;
		});
		assertFalse(Power.isOff());
		assertEquals("minecraft:sea_lantern", block(WEST_LAMP));
		// The saved file is deleted once every lamp is back.
		assertFalse(Files.exists(SAVED));
	}

	// No fault without a blackout; a lit wing's lever only says so; outside a round the mains come back.
	@Test
	void theRulesOfThePanel() throws Exception {
		BarricadesTest.round("pw_ben");
		console("wait 35");
		// The fault command refuses before any cut.
		assertTrue(console("psihpower fault").contains("Needs a blackout"));
		console("psihpower cut");
		toPanel("pw_ben");
		// The south lever is thrown by holding use. After a pause, a single use of the same lever
		// only reports that its wing is already lit.
		console("player pw_ben use-entity psih_panel_lever2 hold 80");
		console("wait 20");
		console("player pw_ben use-entity psih_panel_lever2");
		assertTrue(told("pw_ben", "Рубильник «Юг» поднят · свет в крыле есть"));
		assertTrue(Power.isOff(), "three wings still dark");
		// Ending the round on its own brings the mains back, without any lever.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		assertFalse(Power.isOff());
		assertEquals("minecraft:sea_lantern", block(WARD_LAMP));
	}
}
