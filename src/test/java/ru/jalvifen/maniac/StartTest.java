package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The start as the launcher joins it: fabric.mod.json, JalvifenManiac.onInitialize, the server, a console line. */
class StartTest {
	static String console(String line) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			Launcher.run(line);
		} finally {
			System.setOut(out);
		}
		String text = buf.toString(StandardCharsets.UTF_8);
		out.print(text);
		return text;
	}

	@Test
	void bootsWritesTheConfigAndRunsCommands() {
		Host.start();
		assertTrue(Files.isRegularFile(Path.of("config", "jalvifen-maniac.json")));
		// Tests share one server: a maniac another test spawned is removed first.
		console("psihmaniac despawn");
		assertTrue(console("psihmaniac status").contains("no active maniac"));
		// Below the argument's minimum: a syntax error is printed and the server goes on.
		assertTrue(console("psihmaniac stun 0").contains("Integer must not be less than 1, found 0"));
		assertTrue(Launcher.server().method_3806());
	}
}
