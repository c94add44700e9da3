/*
 * Calls RoutedSounds directly with a footstep at a fixed point in the ward's north room, then
 * reads the PlaySound packets each player's connection was sent from the printed log. routes
 * decides whether a sound is taken over at all; play sends it from a position along the way to
 * each listener. heard() wraps one play between Host.mark and Host.since and parses each packet's
 * position and volume. Each test starts a round for its own player through BarricadesTest.round,
 * and endRound afterwards clears the round and removes that player.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

/**
 * A world sound inside the board during a round reaches each listener along the route through the building,
 * as ServerLevelSoundMixin plays it (mixins are not applied in the stand-in, so the test calls RoutedSounds as the
 * mixin does); otherwise the level's own seeded play sends it from where it is.
 */
class RoutedSoundsTest {
	// In the ward's north room, behind the inner wall; the listener stands in the south room.
	private static final class_243 SOURCE = new class_243(72.5, 6, 60.5);
	/**
	 * The sound that play() sends is the one heard() matches by its id, so these two must name the
	 * same event.
	 */
	private static final class_6880<class_3414> STEP = class_6880.method_40223(class_3417.field_14921);

	private static class_3218 level() {
		return Host.start().method_30002();
	}

	// What the mixin does at the head of ServerWorld's seeded sound play once RoutedSounds.routes says so.
	private static void play(class_3222 except, class_243 at, class_3419 category) throws Exception {
		onServer(() -> {
			// heard() fails if any packet's volume is above this 2.0F.
			RoutedSounds.play(level(), except, at, STEP, category, 2.0F, 1.0F, 7L);
			return null;
		});
	}

	// The steps this player's connection was sent by the play, as it printed them: where each seems to come from.
	private static List<class_243> heard(class_3222 p, class_3222 except) throws Exception {
		// Matches one PlaySound line for this player and this sound: a token that is skipped, then
		// x, y, z and the volume as groups 1 to 4.
		Pattern sent = Pattern.compile(Pattern.quote("[packet to " + p.method_5820() + "] PlaySound " + class_3417.field_14921.comp_3319())
				+ " \\S+ at (\\S+) (\\S+) (\\S+) volume (\\S+)");
		int mark = Host.mark();
		play(except, SOURCE, class_3419.field_15251);
		List<class_243> out = new ArrayList<>();
		for (String line : Host.since(mark)) {
			Matcher m = sent.matcher(line);
			// lookingAt anchors the match at the start of the line; other packets and other
			// players' lines are skipped.
			if (!m.lookingAt()) continue;
			assertTrue(Double.parseDouble(m.group(4)) <= 2.0, line);
			out.add(new class_243(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))));
		}
		return out;
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		// Only this class's players are removed, and only when they are still present.
		for (String d : new String[] {"rs_ann", "rs_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	@Test
	void aStepBehindTheWardWallIsHeardFromTheDoorway() throws Exception {
		BarricadesTest.round("rs_ann");
		// The listener stands in the south room at z 71.5, with the wall between her and the
		// source at z 60.5.
		console("tp rs_ann 72.5 6 71.5");
		class_3222 ann = player("rs_ann");
		// routes must accept this category and position, or play would not be reached for this
		// sound.
		assertTrue(RoutedSounds.routes(level(), class_3419.field_15251, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));

		List<class_243> got = heard(ann, null);
		assertEquals(1, got.size());
		class_243 apparent = got.getFirst();
		// More than 2 blocks from the real source, so the sound is not sent through the wall.
		assertTrue(apparent.method_1022(SOURCE) > 2, "not from behind the wall: " + apparent);
		// Worked check: z above 64 puts the position on the listener's side of the source, and x
		// within 2.5 of 72.5 keeps it in line with the doorway.
		assertTrue(apparent.field_1350 > 64 && Math.abs(apparent.field_1352 - 72.5) < 2.5, "from the door's side: " + apparent);

		// The one who made the sound is left out, as by the level's own play.
		assertTrue(heard(ann, ann).isEmpty());
	}

	// Not routed (the level's own play sends them): ambient sounds, sounds outside the board, any sound outside a round.
	@Test
	void whatIsNotRouted() throws Exception {
		BarricadesTest.round("rs_ben");
		console("tp rs_ben 72.5 6 71.5");
		// Same place and round, but the field_15256 category is refused.
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15256, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));
		// A listed sound category, but the lobby position lies outside the board.
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15251, 10.5, 1, 21.5), "the lobby is outside the board");

		// Ending the round alone is enough: the category and position that routed earlier are now
		// refused.
		console("scoreboard players set $game_active maniac_cure 0");
		assertFalse(RoutedSounds.routes(level(), class_3419.field_15251, SOURCE.field_1352, SOURCE.field_1351, SOURCE.field_1350));
	}
}
