/*
 * Checks what the client's start-up left behind once Host.start has brought up the server and
 * client. It covers the directionalAudio option written once to options.txt, its marker file, and
 * the value in the loaded options. It also checks that the Fresh Animations marker is absent,
 * IrlFlashlights is off, the built-in hospital pack appears in the start log with an existing
 * folder, and the flashlight_on property, the maniac's model layer and its renderer are
 * registered.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.minecraft.class_10459;
import net.minecraft.class_1299;
import net.minecraft.class_1632;
import net.minecraft.class_310;
import ru.jalvifen.maniac.client.FlashlightOn;
import ru.jalvifen.maniac.client.IrlFlashlights;
import ru.jalvifen.maniac.client.model.ManiacModel;
import ru.jalvifen.maniac.client.model.ManiacRenderer;
import ru.jalvifen.maniac.net.PsihNet;

/** The start-up tweaks PsihClient makes when the launcher starts the client. */
class ClientStartTest {
	@Test
	void theClientStartsWithItsTweaksInPlace() throws IOException {
		Host.start();
		// DirectionalAudio: one line in options.txt, its marker, and the client's options read it.
		List<String> options = Files.readAllLines(Path.of("options.txt"), StandardCharsets.UTF_8);
		// Filtering by prefix and comparing to a one-element list fails on a missing line and on a
		// duplicated line alike.
		assertEquals(List.of("directionalAudio:true"), options.stream().filter(l -> l.startsWith("directionalAudio:")).toList());
		assertTrue(Files.isRegularFile(Path.of("config", "jalvifen_maniac", "directional_audio_on")));
		assertTrue(class_310.method_1551().field_1690.method_42444().method_41753());
		// Fresh Animations and IrLite do nothing without entity_model_features and irl-redactor.
		assertFalse(Files.exists(Path.of("config", "jalvifen_maniac", "fresh_animations_selected")));
		assertFalse(IrlFlashlights.active());

		// The built-in hospital pack, as the start printed it: always on, the mod's resourcepacks/hospital folder.
		String pack = Host.since(0).stream().filter(l -> l.startsWith("[client] built-in resource pack " + PsihNet.id("hospital")))
				.findFirst().orElseThrow();
		assertTrue(pack.contains(" (" + PackActivationType.ALWAYS_ENABLED + ") from "), pack);
		// The folder is the text after ") from " (7 characters) to the end of the line, and
		// pack.mcmeta must exist inside it.
		assertTrue(Files.isRegularFile(Path.of(pack.substring(pack.indexOf(") from ") + 7), "pack.mcmeta")), pack);

		// The flashlight_on model property, and the maniac's layer and renderer for the vindicator.
		assertSame(FlashlightOn.MAP_CODEC, class_10459.field_55372.getValue(PsihNet.id("flashlight_on")));
		assertNotNull(EntityModelLayerRegistry.modelData(ManiacModel.LAYER).method_32109().method_32086("head").method_32086("mask"));
		// A newly constructed entity of the vindicator type is enough; the renderer the client
		// looks up for it must be ManiacRenderer.
		class_1632 vindicator = new class_1632(class_1299.field_6117, Host.start().method_30002());
		assertInstanceOf(ManiacRenderer.class, class_310.method_1551().method_1561().method_3953(vindicator));
	}
}
