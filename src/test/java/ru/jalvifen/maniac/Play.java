/*
 * Reads a round from the outside, the way the gameplay tests need it. Every helper that inspects a
 * player goes through online, which asks Host for the launcher output printed since that player's
 * last "left the game" broadcast, so lines from an earlier session under the same name are never
 * counted. payloads and messages filter those lines by their prefix, and last, lastTold and told
 * pick from the filtered lists. field and num pull values out of one printed record. Server state
 * is read only through onServer, and waitFor moves time on with the launcher's wait command
 * between checks.
 */
package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import ru.jalvifen.maniac.client.ClientPeek;
import standin.Launcher;

/**
 * Helpers of the round gameplay tests: the server's ticks, what a player's client was sent or shown, read from what
 * the launcher printed while the player was online (`[to name] ...` and `[payload -> name] id Record[field=value, ...]`).
 */
final class Play {
	/**
	 * Static helpers only; never instantiated.
	 */
	private Play() {
	}

	/** Lets the server tick until the condition (read on the server thread) holds; false if it never did. */
	static boolean waitFor(int ticks, Supplier<Boolean> done) {
		// Checks before every tick and once more after the last one: ticks = 25 means at most 25
		// single-tick waits and 26 checks, and ticks = 0 means a single check with no wait.
		for (int i = 0; i < ticks; i++) {
			if (onServer(done)) return true;
			Launcher.run("wait 1");
		}
		return onServer(done);
	}

	// What was printed since the player last left (read between two ticks).
	private static List<String> online(class_3222 p) {
		// Read on the server thread so the log is not read while a tick is still printing into it.
		return onServer(() -> Host.sinceLast("[broadcast] " + p.method_5820() + " left the game"));
	}

	/** The payloads of this type (class_8710: of any) the player's client was sent, oldest first, as printed (the record's toString). */
	static List<String> payloads(class_3222 p, Class<? extends class_8710> type) {
		// The name in the prefix is the one the launcher prints for this player, so another
		// player's payloads never match.
		String head = "[payload -> " + p.method_5820() + "] ";
		List<String> out = new ArrayList<>();
		for (String line : online(p)) {
			if (!line.startsWith(head)) continue;
			// Drops the prefix and the payload id after it: "[payload -> ann]
			// jalvifen_maniac:scare Scare[x=1]" leaves "Scare[x=1]", which is then matched against
			// the record's simple name.
			String payload = line.substring(line.indexOf(' ', head.length()) + 1);
			// Passing the base type class_8710 itself skips the name check and keeps every
			// payload.
			if (type == class_8710.class || payload.startsWith(type.getSimpleName() + "[")) out.add(payload);
		}
		return out;
	}

	/**
	 * The newest payload of that type, or null when none was sent since the player joined.
	 */
	static String last(class_3222 p, Class<? extends class_8710> type) {
		List<String> all = payloads(p, type);
		return all.isEmpty() ? null : all.getLast();
	}

	/** A field's value in a printed record: "3" for "needle" in "Struggle[needle=3, from=9, ...]". */
	static String field(String record, String name) {
		// Requiring '[' or a space before the name keeps "from" from matching inside "wfrom=". The
		// value runs up to the next comma or closing bracket, so "Struggle[needle=3, from=9]"
		// gives "9" for "from".
		Matcher m = Pattern.compile("[\\[ ]" + name + "=([^,\\]]*)").matcher(record);
		// A missing field fails the test here instead of returning null.
		if (!m.find()) throw new AssertionError("no " + name + " in " + record);
		return m.group(1);
	}

	/**
	 * Throws NumberFormatException when the field's text is not a whole number.
	 */
	static int num(String record, String name) {
		return Integer.parseInt(field(record, name));
	}

	/** A payload from the player's client, handed to its receiver on the server thread as Fabric does. */
	static void fromClient(class_3222 p, class_8710 payload) {
		// The Supplier returns null only because onServer needs a value; the receiver runs on the
		// server thread, as it would for a real packet.
		onServer(() -> {
			ServerPlayNetworking.receiveFromClient(p, payload);
			return null;
		});
	}

	/** The chat and action bar lines the player was shown, oldest first. */
	static List<String> messages(class_3222 p) {
		String head = "[to " + p.method_5820() + "] ";
		List<String> out = new ArrayList<>();
		for (String line : online(p)) {
			// Removes the "[action bar] " marker, so a chat line and an action bar line with the
			// same text compare equal.
			if (line.startsWith(head)) out.add(line.substring(head.length()).replaceFirst("^\\[action bar\\] ", ""));
		}
		return out;
	}

	/** The last chat or action bar line the player was shown that starts so, or null. */
	static String lastTold(class_3222 p, String start) {
		// reduce((a, b) -> b) keeps the last match, so the newest line wins when a message was
		// repeated.
		return messages(p).stream().filter(m -> m.startsWith(start)).reduce((a, b) -> b).orElse(null);
	}

	/**
	 * Unlike lastTold this matches the text anywhere in a line, not only at its start.
	 */
	static boolean told(class_3222 p, String part) {
		return messages(p).stream().anyMatch(m -> m.contains(part));
	}

	/** A struggle bar as a player without the mod reads it (the needle's square and the percent). */
	record Bar(int needle, int percent) {
	}

	/**
	 * The text must hold a '%' with the number just before it. The needle is counted from the
	 * first square after "% ": in "x 42% ab┃c" the '%' is at 4 and '┃' at 8, giving needle 8 − 4 −
	 * 2 = 2 and percent 42. With no '┃' the needle is −1.
	 */
	static Bar bar(String text) {
		int pct = text.indexOf('%');
		int start = text.lastIndexOf(' ', pct) + 1;
		int needle = text.indexOf('┃');
		return new Bar(needle < 0 ? -1 : needle - pct - 2, Integer.parseInt(text.substring(start, pct)));
	}

	/** Where the green zone of the carry's running needle starts (the colour the plain line can't show). */
	static int carryZone() {
		// Reads the field named needle of Carry through ClientPeek, on the server thread. When no
		// carry runs it is null and the result is −1.
		Needle needle = onServer(() -> (Needle) ClientPeek.field(Carry.class, "needle"));
		return needle == null ? -1 : needle.from();
	}
}
