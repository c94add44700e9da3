package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import standin.Launcher;

/**
 * A world sound inside the board during a round reaches each listener along the route through the building,
 * as ServerLevelSoundMixin plays it (mixins are not applied in the stand-in, so the test calls RoutedSounds as the
 * mixin does); otherwise the level's own seeded play sends it from where it is.
 */
class RoutedSoundsTest {
	// In the ward's north room, behind the inner wall; the listener stands in the south room.
	private static final class_243 SOURCE = new class_243(72.5, 6, 60.5);
	private static final class_6880<class_3414> STEP = class_6880.method_40223(class_3417.field_14921);

	private static class_3218 level() {
		return Launcher.server().method_30002();
	}

	// What the mixin does at the head of ServerWorld's seeded sound play once RoutedSounds.routes says so.
	private static void play(class_3222 except, class_243 at, class_3419 category) throws Exception {
		onServer(() -> {
			RoutedSounds.play(level(), except, at, STEP, category, 2.0F, 1.0F, 7L);
			return null;
		});
	}

	// The sounds this player was sent since the given count of packets.
	private static List<class_2767> heard(class_3222 p, int since) {
		List<class_2767> out = new ArrayList<>();
		List<class_2596<?>> sent = p.field_13987.sentPackets();
		for (int i = since; i < sent.size(); i++) {
			if (sent.get(i) instanceof class_2767 s && s.method_11894().comp_349() == class_3417.field_14921) out.add(s);
		}
		return out;
	}

	private static class_243 from(class_2767 s) {
		return new class_243(s.method_11890(), s.method_11889(), s.method_11893());
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"rs_ann", "rs_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aStepBehindTheWardWallIsHeardFromTheDoorway() throws Exception {
		BarricadesTest.round("rs_ann");
		console("tp rs_ann 72.5 6 71.5");
		class_3222 ann = player("rs_ann");
		assertTrue(RoutedSounds.routes(level(), class_3419.field_15251, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));

		int before = ann.field_13987.sentPackets().size();
		play(null, SOURCE, class_3419.field_15251);
		List<class_2767> got = heard(ann, before);
		assertEquals(1, got.size());
		class_243 apparent = from(got.getFirst());
		assertTrue(apparent.method_1022(SOURCE) > 2, "not from behind the wall: " + apparent);
		assertTrue(apparent.field_1350 > 64 && Math.abs(apparent.field_1352 - 72.5) < 2.5, "from the door's side: " + apparent);
		assertTrue(got.getFirst().method_11891() <= 2.0F);

		// The one who made the sound is left out, as by the level's own play.
		before = ann.field_13987.sentPackets().size();
		play(ann, SOURCE, class_3419.field_15251);
		assertTrue(heard(ann, before).isEmpty());
	}

	// Not routed (the level's own play sends them): ambient sounds, sounds outside the board, any sound outside a round.
	@Test
	void whatIsNotRouted() throws Exception {
		BarricadesTest.round("rs_ben");
		console("tp rs_ben 72.5 6 71.5");
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15256, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15251, 10.5, 1, 21.5), "the lobby is outside the board");

		console("scoreboard players set $game_active maniac_cure 0");
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15251, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));
	}
}
