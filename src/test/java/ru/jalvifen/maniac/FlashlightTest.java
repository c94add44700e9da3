/*
 * Tests the flashlight's rules through console player commands, with the battery life shortened by
 * writing ManiacManager's config on the server thread. lights counts light blocks in a fixed box
 * the beam covers, slotOf finds a hotbar slot by a predicate, and pickUpNearest walks to the
 * nearest laid spare and uses it. savedCharge carries the original config value from each test to
 * the AfterEach hook, which restores it before ending the round and removing the players.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8150;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Use toggles the flashlight, which drains while lit; light blocks along the beam while a viewer lacks dynamic
 * lights (Caps); batteries and kits picked up from the furniture; a battery recharges the flashlight.
 */
class FlashlightTest {
	/**
	 * Set by each test before it changes flashlightChargeTicks and written back in endRound.
	 */
	private static int savedCharge;

	// Light blocks in the ward's south room and the corridor beyond, where the beam points.
	private static int lights() throws Exception {
		return onServer(() -> {
			class_3218 level = Host.start().method_30002();
			int n = 0;
			// Every position in the box x 70..74, y 6..9, z 71..83 is checked; a player at 72.5 6
			// 71.5 looking along +z points into it.
			for (class_2338 p : class_2338.method_10097(new class_2338(70, 6, 71), new class_2338(74, 9, 83))) {
				if (level.method_8320(p).method_27852(class_2246.field_31037)) n++;
			}
			return n;
		});
	}

	private static int slotOf(String name, Predicate<class_1799> what) throws Exception {
		return onServer(() -> {
			var inv = player(name).method_31548();
			// Only slots 0 to 8 are searched, so the index can be passed to the slot command; -1
			// when none matches.
			for (int i = 0; i < 9; i++) if (what.test(inv.method_5438(i))) return i;
			return -1;
		});
	}

	private static boolean told(String name, String start) {
		// True when the player has been told a message starting with the given text.
		return Play.lastTold(player(name), start) != null;
	}

	// Picks up the laid spare nearest to the player, standing beside the table it lies on.
	private static void pickUpNearest(String name) throws Exception {
		class_3222 p = player(name);
		// Picks the spare-tagged interaction nearest the player.
		class_243 at = onServer(() -> {
			class_8150 best = null;
			for (class_1297 e : Host.start().method_30002().method_27909()) {
				if (e instanceof class_8150 i && i.method_5752().contains(Spares.TAG) && (best == null
						|| i.method_5858(p) < best.method_5858(p))) best = i;
			}
			return best.method_73189();
		});
		// The block just under the spare's position, 0.01 lower, is taken as its table.
		class_2338 table = class_2338.method_49637(at.field_1352, at.field_1351 - 0.01, at.field_1350);
		class_2338 stand = onServer(() -> {
			class_3218 level = Host.start().method_30002();
			// The four sides of the table are tried in turn for two empty blocks, feet and head;
			// null when all four are blocked.
			for (class_2338 c : new class_2338[] {table.method_10069(0, 0, -1), table.method_10069(0, 0, 1), table.method_10069(-1, 0, 0), table.method_10069(1, 0, 0)}) {
				if (level.method_8320(c).method_26215() && level.method_8320(c.method_10084()).method_26215()) return c;
			}
			return null;
		});
		// The player stands at the centre of that block at the table's height.
		console(String.format(Locale.ROOT, "player %s move %.1f %d %.1f", name, stand.method_10263() + 0.5, stand.method_10264(),
				stand.method_10260() + 0.5));
		assertTrue(console("player " + name + " use-entity " + Spares.TAG).contains("SUCCESS"));
	}

	@AfterEach
	void endRound() throws Exception {
		// Restored first, since the config outlives the round.
		onServer(() -> ManiacManager.config().flashlightChargeTicks = savedCharge);
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"fl_ann", "fl_ben", "fl_cat"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void theFlashlightShinesDrainsLightsTheBeamAndTakesABattery() throws Exception {
		BarricadesTest.round("fl_ann", "fl_ben");
		class_3222 ann = player("fl_ann");
		class_3222 ben = player("fl_ben");
		// A battery of 100 ticks, so that one is worth putting in soon.
		savedCharge = onServer(() -> ManiacManager.config().flashlightChargeTicks);
		// With 100 ticks of charge, 26 ticks lit leave about 0.74, below the 0.9 checked below.
		onServer(() -> ManiacManager.config().flashlightChargeTicks = 100);
		console("psihflash give fl_ann");
		// Selects the flashlight's slot so use-item acts on it.
		console("player fl_ann slot " + slotOf("fl_ann", Flashlight::is));
		console("tp fl_ann 72.5 6 71.5");
		console("tp fl_ben 72.5 6 70.5");
		// look 0 0 turns fl_ann level along +z, toward the counted box.
		console("player fl_ann look 0 0");
		assertTrue(console("player fl_ann use-item").contains("SUCCESS"));
		assertTrue(onServer(() -> Flashlight.isOn(ann)));
		console("wait 6");
		// fl_ben has no client with dynamic lights, so the beam is lit with light blocks.
		assertTrue(lights() > 0, "light blocks along the beam");
		console("wait 20");
		float left = onServer(() -> Flashlight.charge(ann));
		assertTrue(left < 0.9F, "drained: " + left);

		// A viewer whose client lights beams itself needs no light blocks.
		ServerPlayNetworking.receiveFromClient(ben, new PsihNet.Caps(true));
		console("wait 4");
		assertEquals(0, lights());
		ServerPlayNetworking.receiveFromClient(ben, new PsihNet.Caps(false));
		console("wait 4");
		assertTrue(lights() > 0);
		console("player fl_ann use-item");
		// A second use switches the light off, and the blocks are gone 4 ticks later.
		assertFalse(onServer(() -> Flashlight.isOn(ann)), "toggled off");
		console("wait 4");
		assertEquals(0, lights(), "the light blocks go with the beam");

		// Spares from the loot shuffle are picked up until there is a battery.
		console("wait 10");
		// Spares laid before any pickup, to show at least one was taken.
		int laid = Spares.count(Spares.Kind.CELL) + Spares.count(Spares.Kind.KIT);
		// At most eight pickups, stopping once a battery is in the hotbar; kits may be taken on
		// the way.
		for (int i = 0; i < 8 && slotOf("fl_ann", s -> Spares.is(s, Spares.Kind.CELL)) < 0; i++) pickUpNearest("fl_ann");
		assertTrue(Spares.count(Spares.Kind.CELL) + Spares.count(Spares.Kind.KIT) < laid, "taken from the floor");
		assertTrue(told("fl_ann", "Батарейка для фонарика"));
		int cell = slotOf("fl_ann", s -> Spares.is(s, Spares.Kind.CELL));
		console("player fl_ann slot " + cell);
		console("player fl_ann use-item");
		assertTrue(told("fl_ann", "Новая батарейка в фонарике"));
		// A battery fills the charge to 1.0, and its slot is empty afterwards.
		assertEquals(1.0F, onServer(() -> Flashlight.charge(ann)), 1.0E-6F, "recharged");
		assertTrue(onServer(() -> player("fl_ann").method_31548().method_5438(cell).method_7960()), "the battery is spent");
		// With the slot empty, use passes.
		assertTrue(console("player fl_ann use-item").contains("PASS"), "and can't be put in again");
	}

	// A dry flashlight goes out and won't switch on; a nearly full one refuses a battery; a battery without a
	// flashlight has nowhere to go.
	@Test
	void theRulesOfTheFlashlight() throws Exception {
		BarricadesTest.round("fl_cat");
		savedCharge = onServer(() -> ManiacManager.config().flashlightChargeTicks);
		// Twenty ticks of charge run dry within the 26 ticks waited below.
		onServer(() -> ManiacManager.config().flashlightChargeTicks = 20);
		// The battery goes straight into the inventory with no flashlight yet, so its use is
		// refused with a message.
		onServer(() -> player("fl_cat").method_31548().method_7394(Spares.create(Spares.Kind.CELL)));
		console("player fl_cat slot " + slotOf("fl_cat", s -> Spares.is(s, Spares.Kind.CELL)));
		console("player fl_cat use-item");
		assertTrue(told("fl_cat", "Нет фонарика"));

		console("psihflash give fl_cat");
		console("player fl_cat slot " + slotOf("fl_cat", Flashlight::is));
		console("player fl_cat use-item");
		console("wait 26");
		assertFalse(onServer(() -> Flashlight.isOn(player("fl_cat"))), "went out dry");
		assertTrue(told("fl_cat", "Батарейка села"));
		// Six more ticks, then a use on the dry flashlight does not light it.
		console("wait 6");
		console("player fl_cat use-item");
		assertFalse(onServer(() -> Flashlight.isOn(player("fl_cat"))), "a dry flashlight won't switch on");

		console("player fl_cat slot " + slotOf("fl_cat", s -> Spares.is(s, Spares.Kind.CELL)));
		console("player fl_cat use-item");
		// The battery held since the start refills the dry flashlight to 1.0.
		assertEquals(1.0F, onServer(() -> Flashlight.charge(player("fl_cat"))), 1.0E-6F);
		console("wait 12");
		onServer(() -> player("fl_cat").method_31548().method_7394(Spares.create(Spares.Kind.CELL)));
		console("player fl_cat slot " + slotOf("fl_cat", s -> Spares.is(s, Spares.Kind.CELL)));
		// A second battery, added 12 ticks after the refill, is refused because the flashlight is
		// still nearly full.
		console("player fl_cat use-item");
		assertTrue(told("fl_cat", "Фонарик ещё почти полный"));
	}
}
