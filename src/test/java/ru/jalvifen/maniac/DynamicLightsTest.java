/*
 * Switches a flashlight on and off for the client's local player and checks three traces of it:
 * the lambdynlights lines in the console output, block lighting read through ClientPeek ahead of
 * and behind the eyes, and a draw call named psih flashlight logged by the render device. The test
 * starts the round itself and ends it at the close, and the joined flag ensures only a player it
 * joined is removed.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.systems.RecordingDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;
import ru.jalvifen.maniac.client.ClientPeek;
import standin.Launcher;

/** A lit flashlight in a round is one LambDynamicLights source (FlashBeams), and FlashPass draws its beam. */
class DynamicLightsTest {
	@Test
	void aLitFlashlightIsOneLightSourceAndADrawnBeam() throws Exception {
		MinecraftServer server = Host.start();
		// The local player: dl_amy, or whoever an earlier test left playing on the client.
		boolean joined = Launcher.localPlayer() == null;
		if (joined) console("player dl_amy join");
		String me = Launcher.localPlayer().method_5820();
		console("psihnight SILENCE");
		console("function example:start_game");
		// A tick into the round (a round's start switches every flashlight off).
		console("wait 2");
		console("psihflash give " + me);
		// The outputs of the use and of the ten ticks after it are joined, so the line about the
		// added source is found in either.
		String on = console("player " + me + " use-item") + console("wait 10");
		assertTrue(on.contains("SUCCESS") && on.contains("[lambdynlights] light source added: Cone (1 on)"), on);
		// Three blocks ahead of her eyes lies in the fill fan FlashPass traced (lit at its flat 10);
		// four behind her gets nothing.
		boolean[] lit = onServer(server, () -> {
			class_746 player = class_310.method_1551().field_1724;
			class_243 eye = player.method_33571();
			class_243 look = player.method_5828(1f);
			return new boolean[] {ClientPeek.lit(class_2338.method_49638(eye.method_1019(look.method_1021(3)))),
					ClientPeek.lit(class_2338.method_49638(eye.method_1019(look.method_1021(-4))))};
		});
		assertTrue(lit[0]);
		assertFalse(lit[1]);
		// The beam was drawn over the world in a frame (END_MAIN), into the recording device.
		RecordingDevice gpu = (RecordingDevice) RenderSystem.getDevice();
		// The cast holds only while the render device is a RecordingDevice; its logged calls are
		// printed if none matches.
		assertTrue(gpu.calls().stream().anyMatch(c -> c.startsWith("draw 'psih flashlight'")), gpu.calls().toString());

		// Switched off, the source goes.
		String off = console("player " + me + " use-item") + console("wait 5");
		// The removal line must report zero sources left, so no other light stays on.
		assertTrue(off.contains("SUCCESS") && off.contains("[lambdynlights] light source removed: Cone (0 on)"), off);

		console("scoreboard players set $game_active maniac_cure 0");
		console("psihmaniac despawn");
		console("wait 2");
		if (joined) console("player " + me + " leave");
	}

	/**
	 * Submits read as a task to the server and blocks for its result; a failure inside surfaces as
	 * ExecutionException.
	 */
	private static <T> T onServer(MinecraftServer server, Supplier<T> read) throws InterruptedException, ExecutionException {
		return server.submit(read).get();
	}
}
