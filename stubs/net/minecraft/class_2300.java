// Stand-in for Minecraft's EntitySelector (class_2300): a parsed `@a[...]`, `@s`, player name or UUID, resolved against a command source.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class class_2300 {
	enum Sort { ARBITRARY, NEAREST, FURTHEST, RANDOM }

	private final int limit;
	private final boolean includesNonPlayers;
	private final boolean senderOnly;
	private final boolean usesAt;
	private final String playerName;
	private final UUID uuid;
	private final Predicate<class_1297> filter;
	private final Double minDistance, maxDistance;
	private final Sort sort;

	class_2300(int limit, boolean includesNonPlayers, boolean senderOnly, boolean usesAt, String playerName, UUID uuid,
			Predicate<class_1297> filter, Double minDistance, Double maxDistance, Sort sort) {
		this.limit = limit;
		this.includesNonPlayers = includesNonPlayers;
		this.senderOnly = senderOnly;
		this.usesAt = usesAt;
		this.playerName = playerName;
		this.uuid = uuid;
		this.filter = filter;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.sort = sort;
	}

	// getLimit
	public int method_9815() {
		return limit;
	}

	// includesNonPlayers
	public boolean method_9819() {
		return includesNonPlayers;
	}

	// isSenderOnly
	public boolean method_9820() {
		return senderOnly;
	}

	private void checkSourcePermission(class_2168 source) throws CommandSyntaxException {
		if (usesAt && !source.method_9259(class_2170.field_31839)) throw class_2186.NOT_ALLOWED_EXCEPTION.create();
	}

	/**
	 * Distance is measured from the source position alone. This stub has no selector position
	 * offset (x=, y=, z=) and no volume box (dx, dy, dz), both of which vanilla applies when
	 * testing and sorting entities.
	 */
	private boolean test(class_1297 e, class_2168 source) {
		if (!filter.test(e)) return false;
		if (minDistance == null && maxDistance == null) return true;
		if (e.method_73183() != source.method_9225()) return false;
		double d = Math.sqrt(e.method_73189().method_1025(source.method_9222()));
		return (minDistance == null || d >= minDistance) && (maxDistance == null || d <= maxDistance);
	}

	private <T extends class_1297> List<T> sortAndLimit(List<T> found, class_2168 source) {
		class_243 origin = source.method_9222();
		Comparator<T> near = Comparator.comparingDouble(e -> e.method_73189().method_1025(origin));
		switch (sort) {
			case NEAREST -> found.sort(near);
			case FURTHEST -> found.sort(near.reversed());
			case RANDOM -> Collections.shuffle(found);
			case ARBITRARY -> { }
		}
		return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
	}

	// getEntities
	public List<? extends class_1297> method_9816(class_2168 source) throws CommandSyntaxException {
		checkSourcePermission(source);
		if (!includesNonPlayers) return method_9813(source);
		if (playerName != null) {
			class_3222 p = source.method_9211().method_3760().method_14566(playerName);
			return p == null ? List.of() : List.of(p);
		}
		if (uuid != null) {
			for (class_3218 world : source.method_9211().method_3738()) {
				for (class_1297 e : world.method_27909()) if (uuid.equals(e.method_5667())) return List.of(e);
			}
			return List.of();
		}
		if (senderOnly) {
			class_1297 e = source.method_9228();
			return e != null && test(e, source) ? List.of(e) : List.of();
		}
		List<class_1297> found = new ArrayList<>();
		for (class_3218 world : source.method_9211().method_3738()) {
			for (class_1297 e : world.method_27909()) if (test(e, source)) found.add(e);
		}
		return sortAndLimit(found, source);
	}

	// getEntity: exactly one
	public class_1297 method_9809(class_2168 source) throws CommandSyntaxException {
		List<? extends class_1297> found = method_9816(source);
		if (found.isEmpty()) throw class_2186.ENTITY_NOT_FOUND_EXCEPTION.create();
		if (found.size() > 1) throw class_2186.TOO_MANY_ENTITIES_EXCEPTION.create();
		return found.get(0);
	}

	// getPlayers
	public List<class_3222> method_9813(class_2168 source) throws CommandSyntaxException {
		checkSourcePermission(source);
		if (playerName != null) {
			class_3222 p = source.method_9211().method_3760().method_14566(playerName);
			return p == null ? List.of() : List.of(p);
		}
		if (uuid != null) {
			class_3222 p = source.method_9211().method_3760().method_14602(uuid);
			return p == null ? List.of() : List.of(p);
		}
		if (senderOnly) {
			return source.method_9228() instanceof class_3222 p && test(p, source) ? List.of(p) : List.of();
		}
		List<class_3222> found = new ArrayList<>();
		for (class_3222 p : source.method_9211().method_3760().method_14571()) if (test(p, source)) found.add(p);
		return sortAndLimit(found, source);
	}

	// getPlayer: exactly one
	public class_3222 method_9811(class_2168 source) throws CommandSyntaxException {
		List<class_3222> found = method_9813(source);
		if (found.size() != 1) throw class_2186.PLAYER_NOT_FOUND_EXCEPTION.create();
		return found.get(0);
	}
}
