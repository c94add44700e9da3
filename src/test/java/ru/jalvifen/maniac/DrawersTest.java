/*
 * Tests the drawers the loot shuffle hides stash in1 in, driving players through console commands
 * and reading state on the server thread. box picks the tagged interaction nearest a point,
 * standBefore places a player one block out from a drawer's click box, and the tests hold use on
 * the drawer, its handle and the stash, reading the mod's OpenDrawers and StashState payloads
 * through Play. Each test starts its own round with BarricadesTest.round, and the AfterEach hook
 * ends it and removes the players.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_8150;
import ru.jalvifen.maniac.net.PsihNet;
import standin.Launcher;

/**
 * The loot shuffle hides stash in1 in a drawer; held use opens it, the handle shuts it; held use on the stash,
 * with a tap in the timed check, empties it and runs example:items/in1/pickup.
 */
class DrawersTest {
	// The live interaction with the tag nearest to a point.
	private static class_8150 box(String tag, class_243 near) throws Exception {
		// Scans the level's entities and keeps the interaction carrying the tag whose position
		// lies closest to near; null when none carries it.
		return onServer(() -> {
			class_8150 best = null;
			for (class_1297 e : Host.start().method_30002().method_27909()) {
				if (e instanceof class_8150 i && i.method_5752().contains(tag)
						&& (best == null || i.method_73189().method_1022(near) < best.method_73189().method_1022(near))) best = i;
			}
			return best;
		});
	}

	// Stands the player in front of the drawer whose click box this is (the box sits 0.3 out from the block's centre).
	private static void standBefore(String name, class_8150 box) {
		class_243 at = box.method_73189();
		// Flooring the box's position gives the drawer's block coordinates.
		int bx = (int) Math.floor(at.field_1352), by = (int) Math.floor(at.field_1351), bz = (int) Math.floor(at.field_1350);
		// The sign of the box's offset from the block centre, -1, 0 or 1 per axis, says which face
		// the box sits on.
		double ox = Math.signum(at.field_1352 - (bx + 0.5)), oz = Math.signum(at.field_1350 - (bz + 0.5));
		// The player is moved a whole block out along that sign: a box at x 20.8 in block 20 gives
		// 20.8 - 20.5 = 0.3, sign 1, and a stand at x 21.5. Locale.ROOT keeps the decimal point
		// the command parser reads.
		console(String.format(Locale.ROOT, "player %s move %.1f %d %.1f", name, bx + 0.5 + ox, by, bz + 0.5 + oz));
	}

	@AfterEach
	void endRound() {
		// Clearing the game flag ends any round still running; two ticks let that take effect
		// before the players leave.
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"dr_ann", "dr_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aDoctorOpensTheDrawerEmptiesTheStashWithATimedTapAndShutsItByTheHandle() throws Exception {
		BarricadesTest.round("dr_ann");
		class_3222 p = player("dr_ann");
		// The timed check answers a tap from the mod's client, so dr_ann must be the local
		// client's player.
		assertEquals(p, Launcher.localPlayer(), "the local player has the mod's client, which the timed check needs");
		// The 35-tick wait comes before in1 is looked for, so the shuffle has placed it by then.
		console("wait 35");
		class_8150 stash = box("in1", p.method_73189());
		assertTrue(onServer(() -> Drawers.shutIn(stash)), "the shuffle hid in1 in a shut drawer");
		// The drawer's front box is the Drawers-tagged interaction nearest the stash.
		class_8150 front = box(Drawers.TAG, stash.method_73189());
		standBefore("dr_ann", front);

		// A 32-tick hold opens the drawer; the second test shows 15 ticks fall short.
		console("player dr_ann use-entity psih_drawer hold 32");
		assertTrue(front.method_31481(), "the shut drawer's box goes as it opens");
		assertFalse(onServer(() -> Drawers.shutIn(stash)));
		console("wait 10");
		class_8150 handle = box(Drawers.TAG, p.method_73189());
		assertNotNull(handle);
		// The handle's box measure is compared with 4.8/16, 0.3 of a block, within 1e-4, which
		// tells it from the front box.
		assertEquals(4.8F / 16, handle.method_49116(), 1.0E-4F, "the handle's box, 8 ticks after opening");
		String open = Play.last(p, PsihNet.OpenDrawers.class);
		// Each DrawerBox entry in the payload's record text yields its x and z; the handle counts
		// as sent if one entry matches both within 1e-3.
		Matcher box = Pattern.compile("DrawerBox\\[x=([^,]+), y=[^,]+, z=([^\\]]+)]").matcher(open);
		boolean sent = false;
		while (box.find()) {
			sent |= Math.abs(Float.parseFloat(box.group(1)) - handle.method_23317()) < 1.0E-3
					&& Math.abs(Float.parseFloat(box.group(2)) - handle.method_23321()) < 1.0E-3;
		}
		assertTrue(sent, "the handle is sent to the client: " + open);

		// Hold use on the stash; when the check's window opens, tap (the client's StashTap).
		boolean tapped = false;
		// Up to 250 passes of one use and one tick each, ending early once the pickup function has
		// tagged the player found_in1.
		for (int i = 0; i < 250 && !p.method_5752().contains("found_in1"); i++) {
			console("player dr_ann use-entity in1");
			String state = Play.last(p, PsihNet.StashState.class);
			// checkIn is Integer.MIN_VALUE when no check is running; at zero or below the window
			// is open, and only the first such state gets a tap.
			if (!tapped && state != null && Play.num(state, "checkIn") != Integer.MIN_VALUE && Play.num(state, "checkIn") <= 0) {
				// Hands the server a StashTap as though the player's client had sent it.
				ServerPlayNetworking.receiveFromClient(p, new PsihNet.StashTap());
				tapped = true;
			}
			console("wait 1");
		}
		assertTrue(tapped, "a check came");
		// Some StashState in the player's log must carry result 1, a tap inside the window.
		assertTrue(Play.payloads(p, PsihNet.StashState.class).stream().anyMatch(s -> Play.num(s, "result") == 1), "the tap hit the window");
		assertTrue(p.method_5752().contains("found_in1"), "example:items/in1/pickup ran as the doctor");

		// A 10-tick hold on the handle shuts the drawer; the 8 ticks after it let the drawer slide
		// back in.
		console("player dr_ann use-entity psih_drawer hold 10");
		assertTrue(handle.method_31481(), "shut by the handle, which goes");
		console("wait 8");
		assertTrue(onServer(() -> Drawers.shutIn(stash)), "slid back in");
		// The new front box stands within 1e-3 of where the old one stood.
		assertTrue(box(Drawers.TAG, stash.method_73189()).method_73189().method_1022(front.method_73189()) < 1.0E-3,
				"its box is back");
	}

	// A drawer opens only for a full hold of a doctor in a round; a stash in a shut drawer can't be worked.
	@Test
	void theRulesOfDrawers() throws Exception {
		BarricadesTest.round("dr_ben");
		class_3222 p = player("dr_ben");
		console("wait 35");
		class_8150 stash = box("in1", p.method_73189());
		class_8150 front = box(Drawers.TAG, stash.method_73189());
		standBefore("dr_ben", front);
		// Twenty ticks of use on a stash still behind a shut drawer must not start work on it.
		console("player dr_ben use-entity in1 hold 20");
		assertFalse(onServer(() -> Stashes.working("in1")), "the shut drawer keeps its stash");
		// Fifteen ticks are short of the full hold, so the front box stays.
		console("player dr_ben use-entity psih_drawer hold 15");
		assertFalse(front.method_31481(), "held too briefly");
		console("wait 10");
		// With the round ended, even a full 32-tick hold leaves the drawer shut.
		console("scoreboard players set $game_active maniac_cure 0");
		console("player dr_ben use-entity psih_drawer hold 32");
		assertFalse(front.method_31481(), "no round");
	}
}
