/*
 * Checks the night's modes and the lobby difficulty against round starts. A night is queued with
 * psihnight or full darkness with psihdark, then start_game runs, and the test compares
 * ManiacManager's round config with the file's, NightMods' rolled modes, and what the console
 * prints. After each test the round is ended, the maniac despawned, difficulty and darkness reset,
 * and nm_ann removed, so the next test rolls from the defaults.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

/** The night's modes rolled at round start, the round's config scaled by the lobby's difficulty, darkness mode. */
class NightModsTest {
	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		console("wait 2");
		console("psihdifficulty normal");
		console("psihdark off");
		if (player("nm_ann") != null) console("player nm_ann leave");
	}

	// Hard and a stormy night: the round's config is the file's, scaled by hard, then by the storm; thunder,
	// and lightning now and then outside the building. The round's end puts the file's config back.
	@Test
	void aHardStormyNightScalesTheConfigAndStrikesLightning() throws Exception {
		Host.start();
		console("player nm_ann join");
		// The config as loaded, read before start_game installs the round's scaled one; it is also
		// what must come back at the round's end.
		ManiacConfig file = ManiacManager.config();
		assertTrue(console("psihdifficulty hard").contains("выбрал сложность: Сложная"));
		console("psihnight STORM");
		String start = console("function example:start_game");
		assertTrue(start.contains("[weather] thunder"), start);
		assertTrue(NightMods.has(NightMods.Mod.STORM));
		ManiacConfig night = ManiacManager.config();
		// Hard and storm combined: sight ×1.15 capped at 40, chase speed +0.08 and sprint noise
		// ×0.6. For example, sight 30 becomes 34.5, while 36 would give 41.4 and is clipped to 40.
		assertEquals(Math.min(40, file.sightRange * 1.15), night.sightRange, 1e-9);
		assertEquals(file.chaseSpeed + 0.08, night.chaseSpeed, 1e-9);
		assertEquals(file.noiseSprint * 0.6f, night.noiseSprint, 1e-6);
		assertEquals(Difficulty.Level.HARD, Difficulty.selected());

		// The lobby's choice is locked while the round runs.
		assertTrue(console("psihdifficulty easy").contains("Сложность выбирают в лобби"));
		assertEquals(Difficulty.Level.HARD, Difficulty.selected());

		boolean struck = false;
		// Up to 60 waits of 20 ticks, 1200 ticks in all, for one cosmetic strike; the loop stops
		// at the first.
		for (int i = 0; i < 60 && !struck; i++) struck = console("wait 20").contains("[lightning] cosmetic");
		assertTrue(struck, "about one strike in 180 ticks");

		console("scoreboard players set $game_active maniac_cure 0");
		String end = console("wait 2");
		assertTrue(end.contains("[weather] clear"), end);
		assertEquals(file.sightRange, ManiacManager.config().sightRange, 1e-9);
		assertFalse(NightMods.has(NightMods.Mod.STORM));
	}

	// Full darkness: the lights go out 40 ticks into the round and the DARK and FLICKER modes are not rolled.
	@Test
	void darknessModeCutsThePowerAtTheStart() throws Exception {
		Host.start();
		console("player nm_ann join");
		assertTrue(console("psihdark on").contains("включил режим «Полная темнота»"));
		console("function example:start_game");
		console("psihmaniac despawn");
		assertTrue(Difficulty.darkRound());
		assertFalse(NightMods.has(NightMods.Mod.DARK) || NightMods.has(NightMods.Mod.FLICKER));
		assertFalse(ManiacManager.config().blackouts, "no revolving blackouts on top");
		// 45 ticks covers the 40 after which the power is cut.
		console("wait 45");
		assertTrue(onServer(Power::isOff));
	}

	// A new game on the last game's round number rolls a night of its own.
	@Test
	void aNewGameOnTheSameRoundNumberRollsItsNight() {
		Host.start();
		console("player nm_ann join");
		for (String night : new String[] {"STORM", "SILENCE"}) {
			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			// The round number is set to 40 before each start, so both games begin on the same
			// number, and each must still roll the night queued for it.
			console("scoreboard players set $round psih 40");
			console("psihnight " + night);
			console("function example:start_game");
			assertTrue(NightMods.has(NightMods.Mod.valueOf(night)), night);
		}
	}

	// An unknown mode is refused and the order stays as it was.
	@Test
	void anUnknownModeIsRefused() {
		Host.start();
		// BOGUS is refused, and random then sets the next night back to random.
		assertTrue(console("psihnight STORM,BOGUS").contains("Нет такого: BOGUS"));
		assertTrue(console("psihnight random").contains("Следующая ночь: случайная"));
	}
}
