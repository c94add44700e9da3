// Stand-in for Minecraft's EntitySelectorReader (class_2303): reads `@p @a @r @s @e @n` with [tag=,type=,name=,limit=,distance=,sort=], a player name or a UUID.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.function.Predicate;

public class class_2303 {
	private static final SimpleCommandExceptionType INVALID_ENTITY = simple("Invalid name or UUID");
	private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = dynamic("Unknown selector type '%s'");
	private static final SimpleCommandExceptionType MISSING = simple("Missing selector type");
	private static final SimpleCommandExceptionType UNTERMINATED = simple("Expected end of options");
	private static final DynamicCommandExceptionType UNKNOWN_OPTION = dynamic("Unknown option '%s'");
	private static final DynamicCommandExceptionType VALUELESS = dynamic("Expected value for option '%s'");
	private static final DynamicCommandExceptionType INAPPLICABLE = dynamic("Option '%s' isn't applicable here");
	private static final SimpleCommandExceptionType LIMIT_TOO_LOW = simple("Limit must be at least 1");
	private static final SimpleCommandExceptionType NEGATIVE_DISTANCE = simple("Distance cannot be negative");
	private static final SimpleCommandExceptionType EXPECTED_RANGE = simple("Expected value or range of values");
	private static final DynamicCommandExceptionType INVALID_TYPE = dynamic("Invalid or unknown entity type '%s'");
	private static final DynamicCommandExceptionType INVALID_SORT = dynamic("Invalid or unknown sort type '%s'");

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private static DynamicCommandExceptionType dynamic(String format) {
		return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
	}

	private final StringReader reader;
	private final boolean atAllowed;
	private int limit = Integer.MAX_VALUE;
	private boolean includesNonPlayers;
	private boolean senderOnly;
	private boolean usesAt;
	private String playerName;
	private UUID uuid;
	private Predicate<class_1297> filter = e -> true;
	private Double minDistance, maxDistance;
	private class_2300.Sort sort = class_2300.Sort.ARBITRARY;
	private boolean typeSet, limitSet, sortSet;

	public class_2303(StringReader reader, boolean atAllowed) {
		this.reader = reader;
		this.atAllowed = atAllowed;
	}

	public class_2303(StringReader reader) {
		this(reader, true);
	}

	// read
	public class_2300 method_9882() throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			if (!atAllowed) throw class_2186.NOT_ALLOWED_EXCEPTION.createWithContext(reader);
			reader.skip();
			readAtVariable();
		} else {
			readRegular();
		}
		return new class_2300(limit, includesNonPlayers, senderOnly, usesAt, playerName, uuid, filter,
			minDistance, maxDistance, sort);
	}

	private void readRegular() throws CommandSyntaxException {
		int start = reader.getCursor();
		String text = reader.readString();
		try {
			uuid = UUID.fromString(text);
			includesNonPlayers = true;
		} catch (IllegalArgumentException e) {
			if (text.isEmpty() || text.length() > 16) {
				reader.setCursor(start);
				throw INVALID_ENTITY.createWithContext(reader);
			}
			playerName = text;
		}
		limit = 1;
	}

	private void readAtVariable() throws CommandSyntaxException {
		usesAt = true;
		if (!reader.canRead()) throw MISSING.createWithContext(reader);
		int start = reader.getCursor();
		char c = reader.read();
		switch (c) {
			case 'p' -> { limit = 1; sort = class_2300.Sort.NEAREST; alive(); }
			case 'a' -> { }
			case 'r' -> { limit = 1; sort = class_2300.Sort.RANDOM; alive(); }
			case 's' -> { limit = 1; includesNonPlayers = true; senderOnly = true; }
			case 'e' -> { includesNonPlayers = true; alive(); }
			case 'n' -> { limit = 1; includesNonPlayers = true; sort = class_2300.Sort.NEAREST; alive(); }
			default -> {
				reader.setCursor(start);
				throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + c);
			}
		}
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			readOptions();
		}
	}

	private void alive() {
		filter = filter.and(class_1297::method_5805);
	}

	private void readOptions() throws CommandSyntaxException {
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != ']') {
			reader.skipWhitespace();
			int start = reader.getCursor();
			String option = reader.readString();
			reader.skipWhitespace();
			if (!reader.canRead() || reader.peek() != '=') {
				reader.setCursor(start);
				throw VALUELESS.createWithContext(reader, option);
			}
			reader.skip();
			reader.skipWhitespace();
			readOption(option, start);
			reader.skipWhitespace();
			if (!reader.canRead()) break;
			if (reader.peek() == ',') {
				reader.skip();
			} else if (reader.peek() != ']') {
				throw UNTERMINATED.createWithContext(reader);
			}
		}
		if (!reader.canRead()) throw UNTERMINATED.createWithContext(reader);
		reader.skip();
	}

	private boolean negation() {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == '!') {
			reader.skip();
			reader.skipWhitespace();
			return true;
		}
		return false;
	}

	private void readOption(String option, int optionStart) throws CommandSyntaxException {
		switch (option) {
			case "tag" -> {
				boolean not = negation();
				String tag = reader.readUnquotedString();
				add(e -> tag.isEmpty() ? e.method_5752().isEmpty() == !not : e.method_5752().contains(tag) != not);
			}
			case "name" -> {
				boolean not = negation();
				String name = reader.readString();
				add(e -> e.method_5477().getString().equals(name) != not);
			}
			case "type" -> {
				if (typeSet) inapplicable(option, optionStart);
				int start = reader.getCursor();
				boolean not = negation();
				String id = readIdentifier();
				String full = id.contains(":") ? id : "minecraft:" + id;
				// A leading # is rejected here, while Minecraft's type option reads it as an
				// entity type tag.
				if (id.isEmpty() || id.startsWith("#")) {
					reader.setCursor(start);
					throw INVALID_TYPE.createWithContext(reader, id);
				}
				if (!not) {
					typeSet = true;
					if (full.equals("minecraft:player")) includesNonPlayers = false;
				}
				// Any identifier is accepted here, whereas Minecraft throws the invalid-type error
				// for one not in the entity type registry.
				add(e -> typeId(e).equals(full) != not);
			}
			case "limit" -> {
				if (senderOnly || limitSet) inapplicable(option, optionStart);
				int start = reader.getCursor();
				int n = reader.readInt();
				if (n < 1) {
					reader.setCursor(start);
					throw LIMIT_TOO_LOW.createWithContext(reader);
				}
				limit = n;
				limitSet = true;
			}
			case "sort" -> {
				if (senderOnly || sortSet) inapplicable(option, optionStart);
				int start = reader.getCursor();
				String s = reader.readUnquotedString();
				sort = switch (s) {
					case "nearest" -> class_2300.Sort.NEAREST;
					case "furthest" -> class_2300.Sort.FURTHEST;
					case "random" -> class_2300.Sort.RANDOM;
					case "arbitrary" -> class_2300.Sort.ARBITRARY;
					default -> {
						reader.setCursor(start);
						throw INVALID_SORT.createWithContext(reader, s);
					}
				};
				sortSet = true;
			}
			case "distance" -> {
				int start = reader.getCursor();
				Double[] range = readRange();
				if (range[0] != null && range[0] < 0 || range[1] != null && range[1] < 0) {
					reader.setCursor(start);
					throw NEGATIVE_DISTANCE.createWithContext(reader);
				}
				// A second distance option simply replaces the first here; Minecraft reports it as
				// not applicable.
				minDistance = range[0];
				maxDistance = range[1];
			}
			// Only the six options above are known here; Minecraft's reader also takes x, y, z,
			// dx, dy, dz, level, team, gamemode, scores, nbt, advancements, predicate and the
			// rotations, all of which fail here as unknown.
			default -> {
				reader.setCursor(optionStart);
				throw UNKNOWN_OPTION.createWithContext(reader, option);
			}
		}
	}

	private void inapplicable(String option, int optionStart) throws CommandSyntaxException {
		reader.setCursor(optionStart);
		throw INAPPLICABLE.createWithContext(reader, option);
	}

	private void add(Predicate<class_1297> p) {
		filter = filter.and(p);
	}

	private static String typeId(class_1297 e) {
		class_2960 id = class_7923.field_41177.method_10221(e.method_5864());
		return id == null ? "" : id.method_12836() + ":" + id.method_12832();
	}

	private String readIdentifier() {
		int start = reader.getCursor();
		while (reader.canRead()) {
			char c = reader.peek();
			if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/' || c == '#') {
				reader.skip();
			} else {
				break;
			}
		}
		return reader.getString().substring(start, reader.getCursor());
	}

	/** "a", "a..b", "..b" or "a.."; a missing end is null. */
	private Double[] readRange() throws CommandSyntaxException {
		int start = reader.getCursor();
		Double min = readRangeNumber();
		Double max = min;
		if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') {
			reader.skip();
			reader.skip();
			max = readRangeNumber();
		}
		if (min == null && max == null) {
			reader.setCursor(start);
			throw EXPECTED_RANGE.createWithContext(reader);
		}
		// A range with its minimum above its maximum passes here and matches nothing; Minecraft's
		// range parser rejects it.
		return new Double[] {min, max};
	}

	private Double readRangeNumber() throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead()) {
			char c = reader.peek();
			boolean rangeDots = c == '.' && reader.canRead(2) && reader.peek(1) == '.';
			if (c >= '0' && c <= '9' || c == '-' || c == '.' && !rangeDots) reader.skip();
			else break;
		}
		String number = reader.getString().substring(start, reader.getCursor());
		if (number.isEmpty()) return null;
		try {
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, number);
		}
	}
}
