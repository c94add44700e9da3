// Stand-in for Minecraft's GameOptions (class_315): key bindings, perspective, HUD switch, read from options.txt.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class class_315 {
	private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60656("movement"));
	private static final class_304.class_11900 GAMEPLAY = class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));
	private static final class_304.class_11900 INVENTORY = class_304.class_11900.method_74698(class_2960.method_60656("inventory"));
	private static final class_304.class_11900 MISC = class_304.class_11900.method_74698(class_2960.method_60656("misc"));
	private static final class_304.class_11900 MULTIPLAYER = class_304.class_11900.method_74698(class_2960.method_60656("multiplayer"));

	/**
	 * Only these twelve bindings exist here; the real options also hold hotbar, chat, drop,
	 * pick-block and other keys.
	 */
	public final class_304 field_1894 = new class_304("key.forward", 87, MOVEMENT);
	public final class_304 field_1913 = new class_304("key.left", 65, MOVEMENT);
	public final class_304 field_1881 = new class_304("key.back", 83, MOVEMENT);
	public final class_304 field_1849 = new class_304("key.right", 68, MOVEMENT);
	public final class_304 field_1903 = new class_304("key.jump", 32, MOVEMENT);
	public final class_304 field_1832 = new class_304("key.sneak", 340, MOVEMENT);
	public final class_304 field_1867 = new class_304("key.sprint", 341, MOVEMENT);
	public final class_304 field_1822 = new class_304("key.inventory", 69, INVENTORY);
	public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, GAMEPLAY);
	public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, GAMEPLAY);
	public final class_304 field_1907 = new class_304("key.playerlist", 258, MULTIPLAYER);
	public final class_304 field_1824 = new class_304("key.togglePerspective", 294, MISC);
	// allKeys: vanilla's, then the ones mods register (Fabric appends them).
	public class_304[] field_1839 = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867,
			field_1822, field_1886, field_1904, field_1907, field_1824};
	// hudHidden (F1)
	public boolean field_1842;

	private final class_7172<Boolean> directionalAudio = new class_7172<>("directionalAudio", false);
	private final class_7172<Integer> fov = new class_7172<>("fov", 70);
	private class_5498 perspective = class_5498.field_26664;
	private final Path optionsFile;

	public class_315(File gameDir) {
		this.optionsFile = gameDir.toPath().resolve("options.txt");
		method_1636();
	}

	// getPerspective
	public class_5498 method_31044() {
		return perspective;
	}

	// setPerspective
	public void method_31043(class_5498 perspective) {
		this.perspective = perspective;
	}

	// getDirectionalAudio
	public class_7172<Boolean> method_42444() {
		return directionalAudio;
	}

	// getFov: the field of view in degrees.
	public class_7172<Integer> method_41808() {
		return fov;
	}

	// load: options.txt lines "name:value"; key bindings as key_<binding id>:<key translation key>.
	public void method_1636() {
		// Only directionalAudio, fov and key_ lines are read; the real options load every saved
		// setting.
		if (!Files.isRegularFile(optionsFile)) return;
		try {
			for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				String name = line.substring(0, colon);
				String value = line.substring(colon + 1);
				if (name.equals("directionalAudio")) directionalAudio.method_41748(Boolean.parseBoolean(value));
				// Saved as (fov - 70) / 40; a value that is no number keeps the default.
				if (name.equals("fov") && value.matches("-?\\d+(\\.\\d+)?")) fov.method_41748((int) Math.round(70 + Double.parseDouble(value) * 40));
				if (!name.startsWith("key_")) continue;
				for (class_304 k : field_1839) {
					if (k.method_1431().equals(name.substring(4))) k.method_1422(class_3675.method_15981(value));
				}
			}
		} catch (IOException e) {
			// A read failure throws here, while the real options log the error and keep their
			// defaults.
			throw new UncheckedIOException("cannot read " + optionsFile, e);
		}
	}

	// Fabric's key binding registry: a mod's binding joins allKeys.
	public void addKey(class_304 key) {
		class_304[] keys = Arrays.copyOf(field_1839, field_1839.length + 1);
		keys[keys.length - 1] = key;
		field_1839 = keys;
	}
}
