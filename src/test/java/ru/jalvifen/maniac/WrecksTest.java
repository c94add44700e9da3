/*
 * Runs a whole wreck cycle in one Round. A player hides in a bed, and the maniac is spawned and
 * sent with psihmaniac wreck first to the bed and then to a locker. The test watches the block
 * states, the saved file, the player's messages and payloads, then ends the round and checks that
 * all is put back. state reads a block on the server thread and block gives its registry id.
 * lockerDoor returns the model of the door display nearest the locker's centre.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static ru.jalvifen.maniac.CommandsTest.result;
import static ru.jalvifen.maniac.StartTest.console;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_9334;
import ru.jalvifen.maniac.RoundCommandsTest.Round;
import ru.jalvifen.maniac.net.PsihNet;

/** The maniac smashes a bed and a locker; the bed's halves are kept in config/jalvifen-wrecks.json and put back at the round's end. */
class WrecksTest {
	private static final Path FILE = Path.of("config", "jalvifen-wrecks.json");
	/**
	 * The bed's two halves: the head at z 71 and the foot one block on at z 72.
	 */
	private static final class_2338 HEAD = new class_2338(78, 6, 71), FOOT = new class_2338(78, 6, 72);
	private static final class_2338 LOCKER = new class_2338(68, 6, 73);

	private static class_2680 state(class_2338 pos) {
		return onServer(() -> Host.start().method_30002().method_8320(pos));
	}

	private static String block(class_2338 pos) {
		return class_7923.field_41175.method_10221(state(pos).method_26204()).toString();
	}

	// The model of the locker's door (the door display nearest its centre).
	private static class_2960 lockerDoor() {
		return onServer(() -> {
			class_243 centre = new class_243(68.5, 7, 73.5);
			class_8113.class_8122 door = null;
			for (var e : Host.start().method_30002().method_27909()) {
				// Keeps the display tagged psih_locker_door that lies closest to 68.5, 7, 73.5; if
				// there is none, null is returned.
				if (e instanceof class_8113.class_8122 d && e.method_5752().contains("psih_locker_door")
					&& (door == null || d.method_73189().method_1022(centre) < door.method_73189().method_1022(centre))) door = d;
			}
			return door == null ? null : door.method_48900().method_58694(class_9334.field_54199);
		});
	}

	// Alice hides under the bed and the maniac is sent to smash it: three blows, the white halves turn black
	// (facing and part kept, the whites saved to disk), she is thrown out with a stinger. Then the locker:
	// its door is torn off on the second blow. The round's end puts the bed back white and deletes the file.
	@Test
	void theManiacSmashesABedAndALockerAndTheyAreMendedAtTheRoundsEnd() throws IOException {
		try (Round r = new Round("silence", "wr_a", "wr_b")) {
			class_3222 a = player("wr_a");
			console("tp wr_b 10.5 1 21.5");
			// She stands at z 70.3 beside the head and uses it for 25 ticks to hide.
			console("player wr_a move 77.5 6 70.3");
			console("player wr_a use 78 6 71 hold 25");
			assertTrue(onServer(() -> Hiding.isHidden(a)));
			// He comes into the room only now that the noise of her hiding has died away (61 ticks), so he has
			// neither seen nor heard her hide (he would pull her out instead).
			console("wait 61");
			console("psihmaniac spawn 74.5 6 69.5");
			String white = block(HEAD);
			assertEquals("skniro_furniture:pale_oak_white_wood_bed", white);

			// execute positioned sets the command's position to the head block, which wreck takes
			// as its target.
			String out = console("execute positioned 78 6 71 run psihmaniac wreck");
			assertEquals(1, result(out));
			assertTrue(out.contains("Off to smash it"), out);
			// 600 ticks at 20 a second is the 30 s limit.
			assertTrue(Play.waitFor(600, () -> Wrecks.isWrecked(HEAD)), "smashed within 30 s");
			assertEquals("skniro_furniture:pale_oak_black_wood_bed", block(HEAD));
			assertEquals("skniro_furniture:pale_oak_black_wood_bed", block(FOOT));
			assertTrue(state(HEAD).toString().contains("part=head") && state(HEAD).toString().contains("facing=north"), state(HEAD).toString());
			assertTrue(state(FOOT).toString().contains("part=foot"), state(FOOT).toString());
			String saved = Files.readString(FILE);
			// The file holds each half under its position as a long from method_10063, so both
			// numbers must appear.
			assertTrue(saved.contains(Long.toString(HEAD.method_10063())) && saved.contains(Long.toString(FOOT.method_10063())), saved);
			assertTrue(saved.contains("pale_oak_white_wood_bed"), saved);
			assertFalse(onServer(() -> Hiding.isHidden(a)), "thrown out");
			assertTrue(Play.told(a, "Маньяк разнёс укрытие — беги!"));
			assertEquals(1, Play.num(Play.last(a, PsihNet.Scare.class), "kind"), "the stinger");
			assertEquals(new PsihNet.Wrecked(List.of(HEAD)).toString(), Play.last(a, PsihNet.Wrecked.class));
			// Sending him to the smashed bed again reports 0.
			assertEquals(0, result(console("execute positioned 78 6 71 run psihmaniac wreck")), "nothing left to smash there");

			// wr_a is moved far away and the maniac respawned beside the locker before the second
			// wreck.
			console("tp wr_a 10.5 1 23.5");
			console("psihmaniac spawn 71.5 6 72.5");
			assertEquals(PsihNet.id("locker_door"), lockerDoor());
			assertEquals(1, result(console("execute positioned 68 6 73 run psihmaniac wreck")));
			assertTrue(Play.waitFor(600, () -> Wrecks.isWrecked(LOCKER)), "smashed within 30 s");
			// After the blows the door display's model is the wrecked one.
			assertEquals(PsihNet.id("locker_door_wrecked"), lockerDoor());

			// When the round ends, both halves come back as the saved white bed with the foot part
			// kept, and the file is deleted.
			console("scoreboard players set $game_active maniac_cure 0");
			console("wait 2");
			assertEquals(white, block(HEAD));
			assertEquals(white, block(FOOT));
			assertTrue(state(FOOT).toString().contains("part=foot"), state(FOOT).toString());
			assertFalse(Files.exists(FILE));
			assertFalse(onServer(() -> Wrecks.isWrecked(HEAD) || Wrecks.isWrecked(LOCKER)));
			// An empty Wrecked list tells the client that nothing is wrecked any more.
			assertEquals(new PsihNet.Wrecked(List.of()).toString(), Play.last(a, PsihNet.Wrecked.class));
			console("wait 20");
			assertEquals(PsihNet.id("locker_door"), lockerDoor(), "the locker is built anew");
		}
	}
}
