/*
 * Tests the security post in the example hall: a doctor sits in the chair by using its box, steps
 * between cameras with A and D, and is kept from using or hitting anything until shift gets him
 * up. mainScreen() reads which camera the post's main display shows. views() and post() read the
 * CameraView and PostState payloads, which only the player holding the mod's client receives, so
 * those checks run only when client is true. wav() writes a short voice-like recording for the PA
 * check. endRound clears the round and removes both players after each test.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static ru.jalvifen.maniac.CommandsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_10185;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.class_8113;
import net.minecraft.class_9334;
import ru.jalvifen.maniac.net.PsihNet;
import standin.Launcher;

/** The security post in the example hall, furnished by SecurityPost itself (chair box at 44.55 1 46.85). */
class SecurityPostTest {
	// The camera views the player's client was sent, oldest first.
	private static List<String> views(String name) {
		return Play.payloads(player(name), PsihNet.CameraView.class);
	}

	private static String post(String name) {
		return Play.last(player(name), PsihNet.PostState.class);
	}

	// A voice-like 48 kHz mono 16-bit WAV: a 140 Hz buzz with its harmonics, opening and closing four times a second.
	private static String wav(double seconds) throws IOException {
		// Worked sizes for one second: n = 48000 samples, so the buffer is a 44-byte header plus
		// 96000 bytes of data.
		int n = (int) (48000 * seconds);
		ByteBuffer data = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is 36 + data bytes, the fmt chunk is 16 bytes, PCM format 1, one channel,
		// 48000 Hz, 96000 bytes per second (48000 × 2), block align 2 and 16 bits.
		data.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(n * 2);
		for (int i = 0; i < n; i++) {
			double t = i / 48000.0;
			// A 0 to 1 envelope at 4 Hz times harmonics whose weights add to 1.0, so scaled by
			// 20000 every sample stays inside the short range.
			double s = (0.5 + 0.5 * Math.sin(2 * Math.PI * 4 * t))
				* (0.5 * Math.sin(2 * Math.PI * 140 * t) + 0.3 * Math.sin(2 * Math.PI * 280 * t) + 0.2 * Math.sin(2 * Math.PI * 420 * t));
			data.putShort((short) (s * 20000));
		}
		Path file = Files.createTempFile("pa", ".wav");
		Files.write(file, data.array());
		// Deleted when the JVM exits, so each call leaves no file behind.
		file.toFile().deleteOnExit();
		return file.toString();
	}

	@AfterEach
	void endRound() {
		console("scoreboard players set $game_active maniac_cure 0");
		console("wait 2");
		for (String d : new String[] {"sp_ann", "sp_ben"}) {
			if (player(d) != null) console("player " + d + " leave");
		}
	}

	// The model on the post's main screen: the camera the guard watches.
	private static String mainScreen() throws Exception {
		// The first display entity tagged psih_post_main inside the hall's box, with the component
		// value from its stack printed, or "none" when no such display is there.
		return onServer(() -> Host.start().method_30002().method_8390(class_8113.class_8122.class,
				new class_238(42.5, 0.5, 43.5, 48.5, 5.0, 50.5), e -> e.method_5752().contains("psih_post_main")).stream()
			.map(d -> String.valueOf(d.method_48900().method_58694(class_9334.field_54199))).findFirst().orElse("none"));
	}

	// A/D as the guard's client sends them: with the mod's client a key tap; for a player without it (another
	// test's player holds the client) the input packet's keys, held for a tick.
	private static void press(String name, boolean client, String key) throws Exception {
		if (client) {
			console("client key " + key);
		} else {
			boolean left = key.equals("a");
			onServer(() -> {
				// Either the left or the right flag is set, held for 2 ticks and then reset.
				player(name).method_63561(new class_10185(false, false, left, !left, false, false, false));
				return null;
			});
			console("wait 2");
			onServer(() -> {
				player(name).method_63561(class_10185.field_54098);
				return null;
			});
		}
		// Three more ticks so the server acts on the key before the caller checks the screen.
		console("wait 3");
	}

	// A doctor takes the chair, steps through the cameras with D and A, can neither use nor hit anything
	// meanwhile, speaks over the PA, and gets up with shift; a second doctor finds the chair taken.
	@Test
	void theGuardWatchesTheCamerasAndLeavesWithShift() throws Exception {
		Host.start();
		console("player sp_ann join");
		console("player sp_ben join");
		// The first to join has the mod's client, unless another test left its player behind.
		boolean client = player("sp_ann") == Launcher.localPlayer();
		console("psihnight SILENCE");
		console("function example:start_game");
		console("psihmaniac despawn");
		console("tp sp_ann 45.5 1 46.5");
		// sp_ben stands beside the chair, close enough to try it after sp_ann.
		console("tp sp_ben 45.5 1 47.5");

		assertTrue(console("player sp_ann use-entity psih_post_box").contains("SUCCESS"));
		assertTrue(onServer(() -> SecurityPost.isGuard(player("sp_ann"))));
		assertTrue(onServer(() -> player("sp_ann").method_5765()), "seated");
		console("wait 3");
		// Sitting down starts the guard on camera 0.
		assertEquals("jalvifen_maniac:cctv_main_0", mainScreen());
		if (client) {
			String first = views("sp_ann").getLast();
			assertTrue(first.startsWith("CameraView[on=true, index=0,"), first);
			// split with limit -1 keeps every part, so the number of parts minus one is the number
			// of Cam entries, one per entry in SecurityPost.CAMS.
			assertEquals(SecurityPost.CAMS.size(), first.split("Cam\\[name=", -1).length - 1, first);
			assertEquals(new PsihNet.PostState("sp_ann", false).toString(), post("sp_ann"), "who is on the mic");
		}

		press("sp_ann", client, "d");
		press("sp_ann", client, "d");
		// Worked steps: two D presses go from camera 0 to 2, then one A goes back to 1.
		assertEquals("jalvifen_maniac:cctv_main_2", mainScreen());
		press("sp_ann", client, "a");
		assertEquals("jalvifen_maniac:cctv_main_1", mainScreen());
		if (client) {
			assertEquals(1, Play.num(views("sp_ann").getLast(), "index"));
			String hud = console("client hud");
			// The HUD labels camera index 1 as CAM 2, so its numbering starts at 1.
			assertTrue(hud.contains("CAM 2") && hud.contains("ЗАПАДНЫЙ КОРИДОР"), hud);
		}

		assertTrue(console("player sp_ann attack sp_ben").contains("FAIL"));
		assertTrue(console("player sp_ann use-item").contains("FAIL"));
		assertTrue(console("player sp_ann use 47 1 45").contains("FAIL"));
		// Using the box still succeeds for the second doctor, but the only effect is this message
		// (kept verbatim).
		assertTrue(console("player sp_ben use-entity psih_post_box").contains("SUCCESS"));
		assertEquals("За мониторами уже sp_ann", Play.messages(player("sp_ben")).getLast());

		// Speech from the chair goes over the PA to everyone else, on a static channel.
		String pa = console("player sp_ann speak " + wav(1.0));
		// One second of audio gives 50 frames, that is 20 ms each, all taken by the PA instead of
		// the normal nearby voice.
		assertTrue(pa.contains("[voice] sp_ann: 50 frames taken by plugins, not sent to players nearby"), pa);
		// The channel reports what it sent once it is flushed.
		pa = console("wait 20");
		// The static channel's report appears only after the 20-tick flush and must list frames
		// sent to sp_ben.
		assertTrue(pa.matches("(?s).*\\[voice\\] static channel \\w+ sent \\d+ frames;.* sp_ben: \\d+ frames.*"), pa);
		if (client) {
			assertTrue(Play.payloads(player("sp_ann"), PsihNet.PostState.class).contains(new PsihNet.PostState("sp_ann", true).toString()),
				"the clients show who talks on the PA");
		}

		// Sneaking for 3 ticks is what gets the guard out of the chair.
		console("player sp_ann sneak true");
		console("wait 3");
		console("player sp_ann sneak false");
		assertFalse(onServer(() -> SecurityPost.isGuard(player("sp_ann"))));
		assertFalse(onServer(() -> player("sp_ann").method_5765()), "off the chair");
		if (client) {
			assertTrue(views("sp_ann").getLast().startsWith("CameraView[on=false"));
			// An empty name with false clears the PA display on the client.
			assertEquals(new PsihNet.PostState("", false).toString(), post("sp_ann"));
		}
		// Out of the chair, using an item works again.
		assertTrue(console("player sp_ann use-item").contains("PASS"));
	}

	// Outside a round the chair takes nobody.
	@Test
	void noGuardOutsideARound() throws Exception {
		Host.start();
		console("player sp_ben join");
		console("tp sp_ben 45.5 1 46.5");
		console("wait 10");
		// Using the box succeeds outside a round, but nobody becomes guard.
		assertTrue(console("player sp_ben use-entity psih_post_box").contains("SUCCESS"));
		assertFalse(onServer(() -> SecurityPost.isGuard(player("sp_ben"))));
	}
}
