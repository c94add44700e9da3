/*
 * Starts a round through BarricadesTest.round and lets 35 ticks pass, so the loot laid 30 ticks in
 * is down, then checks it from several sides. It looks at the interaction entities tagged for
 * spares and for each item, the block under each one, the homes JSON in config/jalvifen-loot.json,
 * the drawer holding the stash, and where the power panel stands. A hand-run psihloot shuffle must
 * report counts that match Spares and must leave the file's text unchanged. The second test ends
 * the round and expects every spare to be gone.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8150;

/** 30 ticks into a round keys, stashes, batteries and repair kits go to reachable furniture; config/jalvifen-loot.json. */
class LootTest {
	private static final Path HOMES = Path.of("config", "jalvifen-loot.json");

	// Where the interactions with this tag stand.
	private static List<class_243> placed(String tag) throws Exception {
		// Collects the positions of class_8150 entities carrying the tag; other entity types with
		// the tag are skipped.
		return onServer(() -> {
			List<class_243> out = new ArrayList<>();
			for (class_1297 e : Host.start().method_30002().method_27909()) {
				if (e instanceof class_8150 && e.method_5752().contains(tag)) out.add(e.method_73189());
			}
			return out;
		});
	}

	// The block path of what the point stands on.
	private static String under(class_243 at) throws Exception {
		return onServer(() -> {
			class_3218 level = Host.start().method_30002();
			// Looks 0.01 below the point, so an entity resting exactly on a block's top face reads
			// that block and not the air it stands in.
			return class_7923.field_41175.method_10221(level.method_8320(class_2338.method_49637(at.field_1352,
					at.field_1351 - 0.01, at.field_1350)).method_26204()).method_12832();
		});
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"lt_ann", "lt_ben"}) {
			// Only players still on the server's player list are sent leave.
			if (Host.start().method_3760().method_14566(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void thirtyTicksIntoARoundTheLootIsLaidOnReachableFurniture() throws Exception {
		BarricadesTest.round("lt_ann");
		// 35 ticks clears the 30-tick mark at which the loot is laid.
		console("wait 35");
		// Kits take the table tops the batteries left, 3 blocks from the panel: in this small world there may be none.
		assertTrue(Spares.count(Spares.Kind.CELL) > 0, "batteries laid");
		List<class_243> spares = placed(Spares.TAG);
		// Every battery and kit Spares counts must have exactly one tagged entity, no more and no
		// fewer.
		assertEquals(Spares.count(Spares.Kind.CELL) + Spares.count(Spares.Kind.KIT), spares.size());
		for (class_243 s : spares) assertTrue(under(s).contains("table"), "a spare on a table top at " + s);
		String homes = Files.readString(HOMES);
		LootShuffle.Homes remembered = new Gson().fromJson(homes, LootShuffle.Homes.class);
		// The JSON maps item names to homes, and after the first lay both key1 and the stash in1
		// must have one.
		assertTrue(remembered.items.keySet().containsAll(List.of("key1", "in1")), "first-seen homes remembered");
		// The key goes to a table top or to a remembered home; stash in1 into a shut drawer.
		class_243 key = placed("key1").getFirst();
		// A remembered home matches when it is within 0.25 blocks horizontally: h[0] and h[2] are
		// compared with x and z, and height is ignored.
		assertTrue(under(key).contains("table") || remembered.items.values().stream()
				.anyMatch(h -> Math.hypot(h[0] - key.field_1352, h[2] - key.field_1350) < 0.25), "key1 at " + key);
		// The stash is the first entity of that type tagged in1 within the config's bounds;
		// getFirst throws if there is none.
		class_1297 stash = onServer(() -> Host.start().method_30002().method_18023(class_1299.field_42623,
				ManiacManager.config().bounds(), e -> e.method_5752().contains("in1")).getFirst());
		assertTrue(onServer(() -> Drawers.shutIn(stash)), "in1 hidden in a drawer");

		// The power panel went on a wall 22 blocks or more from every doctor start.
		class_243 panel = PowerPanel.pos();
		for (int[] s : ManiacManager.config().doctorStarts) {
			// Each doctor start is a block position, and its distance to the panel must be at
			// least 22 for every start.
			assertTrue(panel.method_1022(class_243.method_24955(new class_2338(s[0], s[1], s[2]))) >= 22, "panel at " + panel);
		}

		// Shuffled again by hand: the homes stay as first seen, the counts are what lies on the floor.
		Matcher m = Pattern.compile("Items shuffled: (\\d+), batteries: (\\d+), repair kits: (\\d+)")
				.matcher(console("psihloot shuffle"));
		assertTrue(m.find());
		assertEquals(2, Integer.parseInt(m.group(1)));
		assertEquals(Spares.count(Spares.Kind.CELL), Integer.parseInt(m.group(2)));
		assertEquals(Spares.count(Spares.Kind.KIT), Integer.parseInt(m.group(3)));
		// The homes file must read the same text before and after the hand shuffle.
		assertEquals(homes, Files.readString(HOMES));
	}

	// The round's end takes the spares away; without a round nothing is laid.
	@Test
	void noRoundNoLoot() throws Exception {
		BarricadesTest.round("lt_ben");
		console("wait 35");
		// The round is ended after the loot is down, and another 35 ticks must leave no counted
		// spare and no tagged entity.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 35");
		assertEquals(0, Spares.count(Spares.Kind.CELL) + Spares.count(Spares.Kind.KIT));
		assertTrue(placed(Spares.TAG).isEmpty());
	}
}
