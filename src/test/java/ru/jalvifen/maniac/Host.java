/*
 * Captures the test JVM's standard output and starts its launcher. The static initializer wraps
 * System.out: everything still goes to the real output, and is also split into lines kept in
 * PRINTED. A test takes a mark before a command and reads back what was printed after it. start
 * copies the project's example datapack into world/datapacks once per JVM, then calls
 * Launcher.start on every call. All access to PRINTED locks on the list, because lines may be
 * added from other threads while a test reads.
 */
package ru.jalvifen.maniac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import standin.Launcher;

/**
 * Starts the one launcher of the test JVM, with the example datapack in the game directory's world, and keeps what
 * the JVM prints (the launcher's console, what each player is sent) so that tests can read it back.
 */
final class Host {
	// Every line printed since the JVM's start: still written to the real output, and kept here.
	private static final List<String> PRINTED = new ArrayList<>();
	/**
	 * Set after the first copy, so later start calls neither wipe nor recopy the datapack.
	 */
	private static boolean copied;

	static {
		PrintStream real = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				// Single bytes go through the array path, so both share one line buffer and its
				// lock.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len) {
				real.write(b, off, len);
				for (int i = off; i < off + len; i++) {
					// Bytes collect until a newline. The newline itself is not stored, a '\r'
					// before it stays in the line, and an unfinished last line is not in PRINTED
					// yet.
					if (b[i] != '\n') {
						line.write(b[i]);
						continue;
					}
					synchronized (PRINTED) {
						// The line is decoded as UTF-8 only once it is complete, so multi-byte
						// characters split across writes come out whole.
						PRINTED.add(line.toString(StandardCharsets.UTF_8));
					}
					line.reset();
				}
			}

			@Override
			public void flush() {
				real.flush();
			}
		}, true, StandardCharsets.UTF_8));
	}

	private Host() {
	}

	/** Where the lines printed from now on begin. */
	static int mark() {
		synchronized (PRINTED) {
			return PRINTED.size();
		}
	}

	/** The lines printed since the mark. */
	static List<String> since(int mark) {
		synchronized (PRINTED) {
			// A copy, so later prints do not change the list the caller holds; mark must lie
			// between 0 and the current size, or subList throws.
			return new ArrayList<>(PRINTED.subList(mark, PRINTED.size()));
		}
	}

	/** The lines printed since the last one that reads so (all of them if none does). */
	static List<String> sinceLast(String line) {
		synchronized (PRINTED) {
			// lastIndexOf gives -1 when no line matches, so the call becomes since(0) and returns
			// everything; the nested lock on PRINTED is reentrant.
			return since(PRINTED.lastIndexOf(line) + 1);
		}
	}

	/**
	 * Synchronized, so concurrent first calls copy the datapack only once.
	 */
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
		// Walking up ends with null once the filesystem root has been passed without finding
		// pom.xml.
		if (dir == null) throw new IllegalStateException("no project directory above " + System.getProperty("user.dir"));
		Path from = dir.resolve("example");
		// Relative to the working directory, the same one the launcher's world is in.
		Path to = Path.of("world", "datapacks", "example");
		try {
			if (Files.exists(to)) {
				try (Stream<Path> old = Files.walk(to)) {
					// Reverse order deletes children before their parents, since Files.delete
					// refuses a non-empty directory.
					for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
				}
			}
			List<Path> files;
			try (Stream<Path> walk = Files.walk(from)) {
				// Collected to a list so the walk's stream is closed before copying begins.
				files = walk.toList();
			}
			for (Path p : files) {
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk yields a directory before its contents, so each target directory
				// exists before its files are copied in.
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
