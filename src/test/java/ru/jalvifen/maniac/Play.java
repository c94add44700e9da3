package ru.jalvifen.maniac;

import static ru.jalvifen.maniac.CommandsTest.onServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5251;
import net.minecraft.class_8710;
import standin.Launcher;

/** Helpers of the round gameplay tests: the server's ticks, what a player's client was sent or shown. */
final class Play {
	private static final class_5251 GREEN = class_5251.method_27718(class_124.field_1060);

	private Play() {
	}

	/** Lets the server tick until the condition (read on the server thread) holds; false if it never did. */
	static boolean waitFor(int ticks, Supplier<Boolean> done) {
		for (int i = 0; i < ticks; i++) {
			if (onServer(done)) return true;
			Launcher.run("wait 1");
		}
		return onServer(done);
	}

	/** The payloads of this type the player's client was sent, oldest first (read between two ticks). */
	static <T extends class_8710> List<T> payloads(class_3222 p, Class<T> type) {
		return onServer(() -> {
			List<T> out = new ArrayList<>();
			for (class_8710 payload : ServerPlayNetworking.received(p.method_5667())) {
				if (type.isInstance(payload)) out.add(type.cast(payload));
			}
			return out;
		});
	}

	/** A payload from the player's client, handed to its receiver on the server thread as Fabric does. */
	static void fromClient(class_3222 p, class_8710 payload) {
		onServer(() -> {
			ServerPlayNetworking.receiveFromClient(p, payload);
			return null;
		});
	}

	static <T extends class_8710> T last(class_3222 p, Class<T> type) {
		List<T> all = payloads(p, type);
		return all.isEmpty() ? null : all.getLast();
	}

	/** The last chat or action bar line the player was shown that starts so, or null. */
	static class_2561 lastTold(class_3222 p, String start) {
		return onServer(() -> {
			List<class_2561> all = p.receivedMessages();
			for (int i = all.size() - 1; i >= 0; i--) {
				if (all.get(i).getString().startsWith(start)) return all.get(i);
			}
			return null;
		});
	}

	static boolean told(class_3222 p, String part) {
		return onServer(() -> p.receivedMessages().stream().anyMatch(m -> m.getString().contains(part)));
	}

	/** A struggle bar as a player without the mod reads it: the white needle's square and the green zone. */
	record Bar(int needle, int from, int zone, int percent) {
	}

	static Bar bar(class_2561 text) {
		int needle = -1, from = -1, zone = 0;
		List<class_2561> squares = text.method_10855();
		for (int i = 0; i < squares.size(); i++) {
			class_2561 sq = squares.get(i);
			if (sq.getString().equals("┃")) needle = i;
			else if (GREEN.equals(sq.method_10866().method_10973())) {
				if (from < 0) from = i;
				zone++;
			}
		}
		String s = text.getString();
		int pct = s.indexOf('%');
		int start = s.lastIndexOf(' ', pct) + 1;
		return new Bar(needle, from, zone, Integer.parseInt(s.substring(start, pct)));
	}
}
