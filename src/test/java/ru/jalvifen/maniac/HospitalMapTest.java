/*
 * Checks the hospital plan item end to end. One doctor joins, a round starts without a maniac, and
 * psihmap give puts the plan in hotbar slot 1. The test then reads back three things: the item's
 * name, the last MapView packet the player was sent, and the decorations stored in the map's data
 * on the server's level. Steps are separated by console waits, and the MapView checks run only
 * when the doctor is the launcher's local player.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1799;
import net.minecraft.class_21;
import net.minecraft.class_22;
import net.minecraft.class_3222;
import net.minecraft.class_6880;
import net.minecraft.class_9209;
import net.minecraft.class_9334;
import net.minecraft.class_9428;
import ru.jalvifen.maniac.net.PsihNet;
import standin.Launcher;

/** The hospital map item: given, painted per floor, use toggles whole floor and close-up, markers drawn. */
class HospitalMapTest {
	private static String view(String name) {
		// The text of the last PsihNet.MapView recorded for the player by Play.last; only a player
		// with the mod's client is sent one.
		return Play.last(player(name), PsihNet.MapView.class);
	}

	// The map id the plan item in the player's inventory is bound to.
	private static class_9209 mapId(String name) throws Exception {
		// Returns the map-id component of the first inventory stack HospitalMap.is accepts, or
		// null when the player holds no plan.
		return onServer(() -> {
			for (class_1799 stack : player(name).method_31548()) {
				if (HospitalMap.is(stack)) return stack.method_58694(class_9334.field_49646);
			}
			return null;
		});
	}

	// Where the markers of one type sit on the player's map, as {x, z} in its -128..127 frame.
	private static List<List<Integer>> marks(String name, class_6880<class_9428> type) throws Exception {
		// The id is looked up in its own onServer call, then the map data it names is fetched from
		// the level and its decorations filtered by type.
		class_9209 id = mapId(name);
		return onServer(() -> {
			class_22 data = Host.start().method_30002().method_17891(id);
			// Decoration coordinates are cast to int, so the assertions compare whole map units.
			return data.decorations().stream().filter(d -> d.type() == type).map(d -> List.of((int) d.x(), (int) d.z())).toList();
		});
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		if (player("hm_ann") != null) console("player hm_ann leave");
	}

	@Test
	void theMapShowsTheFloorTogglesToACloseUpAndFollowsTheDoctor() throws Exception {
		Host.start();
		console("player hm_ann join");
		// The first to join has the mod's client (and gets MapView), unless another test left its player behind.
		boolean client = player("hm_ann") == Launcher.localPlayer();
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		console("player hm_ann move 53.5 1 46.5");
		console("psihmap give hm_ann");
		assertTrue(console("player hm_ann slot 1").contains("minecraft:item_name=План больницы · 1 этаж"));
		console("wait 6");

		// The whole ground floor: the plan's corner is -11 12; the exit flag and the doctor's own arrow on it.
		if (client) {
			// MapView here carries the bound map id, floor 1, no close-up and the corner -11 12.
			assertEquals(new PsihNet.MapView(mapId("hm_ann").comp_2315(), 1, false, -11, 12).toString(), view("hm_ann"));
		}
		// Each marker type must appear exactly once, at the given map position.
		assertEquals(List.of(List.of(1, -66)), marks("hm_ann", class_21.field_94));
		assertEquals(List.of(List.of(1, -59)), marks("hm_ann", class_21.field_91));

		// Use: a 64-block close-up around the doctor, its corner on even blocks (52 - 32, 46 - 32), twice the scale.
		assertTrue(console("player hm_ann use-item").contains("Крупный план — вокруг вас"));
		if (client) {
			// Worked through: the doctor at 53.5 46.5 stands on block 53 46, which is rounded down
			// to even 52 46; subtracting 32 from each gives the corner 20 14.
			assertEquals(new PsihNet.MapView(mapId("hm_ann").comp_2315(), 1, true, 20, 14).toString(), view("hm_ann"));
		}
		// The same two markers, now placed in the close-up's frame.
		assertEquals(List.of(List.of(6, -12)), marks("hm_ann", class_21.field_94));
		assertEquals(List.of(List.of(6, 2)), marks("hm_ann", class_21.field_91));
		// A second press inside 6 ticks does not flip it back.
		console("player hm_ann use-item");
		console("wait 5");
		// Five ticks after the second press the marker still has its close-up position, so that
		// press did not flip the view.
		assertEquals(List.of(List.of(6, 2)), marks("hm_ann", class_21.field_91));

		// Upstairs the plan turns to the first floor by itself: no exit flag there.
		console("player hm_ann move 72.5 6 71.5");
		console("wait 6");
		if (client) assertEquals(2, Play.num(view("hm_ann"), "floor"));
		assertTrue(marks("hm_ann", class_21.field_94).isEmpty());
		// The item name keeps the close-up suffix across the floor change.
		assertTrue(console("player hm_ann slot 1").contains("План больницы · 2 этаж · крупно"));
	}
}
