/*
 * Boots the mod through Launcher and checks the config file it writes and how console commands
 * answer, including one whose argument is below its minimum. console, which the other tests
 * import, takes a mark in Host's output, runs the line, runs an empty task through
 * CommandsTest.onServer and returns just the lines printed since the mark, each ending in a
 * newline.
 */
package ru.jalvifen.maniac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The start as the launcher joins it: fabric.mod.json, JalvifenManiac.onInitialize, the server, a console line. */
class StartTest {
	// What the line printed (a wait's last tick is over before its lines are read).
	static String console(String line) {
		int mark = Host.mark();
		Launcher.run(line);
		CommandsTest.onServer(() -> null);
		return Host.since(mark).stream().map(l -> l + "\n").collect(Collectors.joining());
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
		assertTrue(Host.start().method_3806());
	}
}
