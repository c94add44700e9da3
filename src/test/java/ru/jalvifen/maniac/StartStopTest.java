/*
 * Covers what the mod does at server start and stop, and what it keeps on disk between runs. The
 * first test reads the config the start wrote and compares it with the loaded values. It then
 * writes crash leftovers into the power, wrecks and patches files and calls the recovery handlers
 * directly, and runs the stop event's handlers without stopping the shared server. The second test
 * breaks the config file and checks that load falls back to defaults without rewriting it. Every
 * file written is deleted or restored in finally, so later tests find the disk as the start left
 * it.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalvifen.maniac.StartTest.console;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1632;
import net.minecraft.class_2338;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** The start and the stop, with what the mod keeps on disk between runs. */
class StartStopTest {
	private static final Path CONFIG = Path.of("config", "jalvifen-maniac.json");
	private static final Path POWER = Path.of("config", "jalvifen-power.json");
	private static final Path WRECKS = Path.of("config", "jalvifen-wrecks.json");
	private static final Path PATCHES = Path.of("world", "jalvifen-patches.json");

	private static String block(MinecraftServer server, class_2338 pos) {
		// The registry id of the block at pos, for example "minecraft:glowstone".
		return class_7923.field_41175.method_10221(server.method_30002().method_8320(pos).method_26204()).toString();
	}

	// The start (run once for all tests) wrote the default config and loaded it, and ran the example's boot.
	// Its handlers, run as the start and the stop run them: the lamps of a blackout and the beds of a round a
	// crashed run left on disk are put back, world patches already made are kept (and the one left half done
	// is finished), and the stop clears the maniac. The shared server is not restarted: what the mod places
	// once per game (the security post) would not come back in this host, which keeps no entities.
	@Test
	void theStartLoadsRecoversAndBootsAndTheStopClearsTheManiac() throws Exception {
		MinecraftServer server = Host.start();
		JsonObject written = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
		assertEquals(400, written.get("wakeDelayTicks").getAsInt());
		// The spawn's third element and the door tag prefix must match between file and memory.
		assertEquals(written.get("spawn").getAsJsonArray().get(2).getAsDouble(), onServer(() -> ManiacManager.config().spawn[2]));
		assertEquals(written.get("doorTagPrefix").getAsString(), onServer(() -> ManiacManager.config().doorTagPrefix));
		assertEquals("minecraft:dark_oak_door", onServer(() -> block(server, new class_2338(72, 6, 66))), "the boot built the ward's door");

		// Positions are stored as packed longs; method_10092 turns them back into block positions
		// for the checks below.
		long lamp = class_2338.method_10064(5, 30, 5), bed = class_2338.method_10064(6, 30, 5);
		// One lamp and one bed, each keyed by packed position with the block state to put back;
		// both files must be gone once recovery has run.
		Files.writeString(POWER, "{\"" + lamp + "\":\"{Name:\\\"minecraft:glowstone\\\"}\"}", StandardCharsets.UTF_8);
		Files.writeString(WRECKS, "{\"" + bed + "\":\"{Name:\\\"minecraft:white_terracotta\\\"}\"}", StandardCharsets.UTF_8);
		// "floor3b" is listed without its "-moved" step, so that patch counts as left half done.
		Files.writeString(PATCHES, "[\"floor3\",\"floor3-swept\",\"floor3b\"]", StandardCharsets.UTF_8);
		try {
			onServer(() -> {
				Power.recover(server);
				Wrecks.recover(server);
				WorldPatch.apply(server);
				return null;
			});
			assertEquals("minecraft:glowstone", onServer(() -> block(server, class_2338.method_10092(lamp))));
			assertEquals("minecraft:white_terracotta", onServer(() -> block(server, class_2338.method_10092(bed))));
			assertFalse(Files.exists(POWER));
			assertFalse(Files.exists(WRECKS));
			assertTrue(onServer(() -> WorldPatch.has(WorldPatch.FLOOR3B)));
			console("wait 21");
			// 21 ticks later the half-done patch has been finished and recorded.
			assertTrue(Files.readString(PATCHES).contains("floor3b-moved"));
		} finally {
			// The two recovered blocks are cleared, and the files are removed before apply runs
			// again.
			console("fill 5 30 5 6 30 5 minecraft:air");
			Files.deleteIfExists(PATCHES);
			Files.deleteIfExists(POWER);
			Files.deleteIfExists(WRECKS);
			onServer(() -> {
				WorldPatch.apply(server);
				return null;
			});
		}
		// With the patch file deleted, apply treats the world as unpatched.
		assertFalse(onServer(() -> WorldPatch.has(WorldPatch.FLOOR3)), "without the file and the archive: unpatched");

		assertTrue(console("psihmaniac spawn 74.5 6 61.5").contains("Maniac spawned"));
		class_1632 maniac = onServer(ManiacManager::active);
		assertNotNull(maniac);
		onServer(() -> {
			// The stopping event's handlers are called directly, so the shared server keeps
			// running for the other tests.
			ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
			return null;
		});
		// The maniac entity itself is marked removed, not just forgotten by ManiacManager.
		assertTrue(maniac.method_31481(), "the stop removed the maniac");
		assertNull(onServer(ManiacManager::active));
		assertTrue(console("psihmaniac status").contains("no active maniac"));
	}

	// An unreadable config: the defaults are used and the broken file is left for the user to mend.
	@Test
	void aBrokenConfigKeepsTheDefaultsAndTheFile() throws Exception {
		Host.start();
		String good = Files.readString(CONFIG);
		try {
			// Cut off partway through, so it cannot be parsed.
			Files.writeString(CONFIG, "{\"wakeDelayTicks\": oops", StandardCharsets.UTF_8);
			ManiacConfig loaded = onServer(ManiacConfig::load);
			assertEquals(new ManiacConfig().wakeDelayTicks, loaded.wakeDelayTicks);
			// The broken text is still on disk, untouched by load.
			assertEquals("{\"wakeDelayTicks\": oops", Files.readString(CONFIG));
		} finally {
			// The good config is written back even when an assertion fails.
			Files.writeString(CONFIG, good, StandardCharsets.UTF_8);
		}
	}
}
