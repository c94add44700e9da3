// Stand-in for Minecraft's StructureTemplateManager (class_3485): finds structure templates by id and keeps the loaded ones.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public class class_3485 {
	private final MinecraftServer server;
	private final Map<class_2960, Optional<class_3499>> templates = new ConcurrentHashMap<>();

	public class_3485(MinecraftServer server) {
		this.server = server;
	}

	// getTemplate: the world's generated/<ns>/structures/<path>.nbt first, then data/<ns>/structure/<path>.nbt
	// on the class path (the mod's jar); empty when neither exists.
	public Optional<class_3499> method_15094(class_2960 id) {
		return templates.computeIfAbsent(id, this::load);
	}

	private Optional<class_3499> load(class_2960 id) {
		Path generated = server.method_27050(class_5218.field_24188).resolve("generated").resolve(id.method_12836())
			.resolve("structures").resolve(id.method_12832() + ".nbt");
		try {
			if (Files.isRegularFile(generated)) {
				try (InputStream in = Files.newInputStream(generated)) {
					return Optional.of(class_3499.read(in));
				}
			}
			// The game searches the server's resource manager, so data packs count; here only the
			// class path is searched.
			String resource = "data/" + id.method_12836() + "/structure/" + id.method_12832() + ".nbt";
			try (InputStream in = class_3485.class.getClassLoader().getResourceAsStream(resource)) {
				return in == null ? Optional.empty() : Optional.of(class_3499.read(in));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read structure " + id, e);
		}
	}
}
