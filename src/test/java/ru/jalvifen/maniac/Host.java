package ru.jalvifen.maniac;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import standin.Launcher;

/** Starts the one launcher of the test JVM, with the example datapack in the game directory's world. */
final class Host {
	private static boolean copied;

	private Host() {
	}

	static synchronized MinecraftServer start() {
		if (!copied) {
			copyExample();
			copied = true;
		}
		return Launcher.start();
	}

	// The working directory is target/run; the project directory is the nearest one above it with pom.xml.
	private static void copyExample() {
		Path dir = Path.of(System.getProperty("user.dir")).toAbsolutePath();
		while (dir != null && !Files.isRegularFile(dir.resolve("pom.xml"))) dir = dir.getParent();
		if (dir == null) throw new IllegalStateException("no project directory above " + System.getProperty("user.dir"));
		Path from = dir.resolve("example");
		Path to = Path.of("world", "datapacks", "example");
		try {
			if (Files.exists(to)) {
				try (Stream<Path> old = Files.walk(to)) {
					for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
				}
			}
			List<Path> files;
			try (Stream<Path> walk = Files.walk(from)) {
				files = walk.toList();
			}
			for (Path p : files) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
