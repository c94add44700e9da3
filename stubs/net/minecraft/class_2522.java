// Stand-in for Minecraft's StringNbtReader (class_2522): parses SNBT into NBT values.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.regex.Pattern;

public class class_2522 {
	private static final SimpleCommandExceptionType TRAILING = simple("Unexpected trailing data");
	private static final SimpleCommandExceptionType EXPECTED_KEY = simple("Expected key");
	private static final SimpleCommandExceptionType EXPECTED_VALUE = simple("Expected value");
	private static final SimpleCommandExceptionType EXPECTED_COMPOUND = simple("Expected compound tag");
	private static final SimpleCommandExceptionType UNCLOSED_STRING = simple("Unclosed quoted string");
	private static final SimpleCommandExceptionType TYPED_ARRAY = simple("Typed arrays ([B;, [I;, [L;) are not supported");
	private static final DynamicCommandExceptionType EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
	private static final DynamicCommandExceptionType BAD_ESCAPE = new DynamicCommandExceptionType(c -> new LiteralMessage("Invalid escape sequence '\\" + c + "' in quoted string"));
	private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
	private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern SUFFIXED_INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bsl]", Pattern.CASE_INSENSITIVE);
	private static final Pattern SUFFIXED_DEC = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?[fd]", Pattern.CASE_INSENSITIVE);

	private final StringReader reader;

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	public class_2522(StringReader reader) {
		this.reader = reader;
	}

	// readCompound: the whole string must be one compound.
	public static class_2487 method_67315(String snbt) throws CommandSyntaxException {
		class_2522 parser = new class_2522(new StringReader(snbt));
		class_2487 tag = parser.method_10727();
		parser.reader.skipWhitespace();
		if (parser.reader.canRead()) throw TRAILING.createWithContext(parser.reader);
		return tag;
	}

	// parseCompound: reads one compound from the reader's cursor and leaves the cursor after it.
	public class_2487 method_10727() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead() || reader.peek() != '{') throw EXPECTED_COMPOUND.createWithContext(reader);
		return compound();
	}

	private class_2520 value() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
		char c = reader.peek();
		if (c == '{') return compound();
		if (c == '[') return list();
		if (c == '"' || c == '\'') return class_2519.method_23256(quoted());
		int start = reader.getCursor();
		String word = unquoted();
		if (word.isEmpty()) {
			reader.setCursor(start);
			throw EXPECTED_VALUE.createWithContext(reader);
		}
		return primitive(word);
	}

	private class_2487 compound() throws CommandSyntaxException {
		expect('{');
		class_2487 tag = new class_2487();
		reader.skipWhitespace();
		while (reader.canRead() && reader.peek() != '}') {
			int start = reader.getCursor();
			String key = key();
			if (key.isEmpty()) {
				reader.setCursor(start);
				throw EXPECTED_KEY.createWithContext(reader);
			}
			expect(':');
			tag.method_10566(key, value());
			if (!separator()) break;
			if (!reader.canRead()) throw EXPECTED_KEY.createWithContext(reader);
		}
		expect('}');
		return tag;
	}

	private class_2499 list() throws CommandSyntaxException {
		expect('[');
		reader.skipWhitespace();
		// Minecraft's StringNbtReader reads these prefixes as byte, int and long arrays, while
		// this stub rejects them.
		if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
			throw TYPED_ARRAY.createWithContext(reader);
		}
		class_2499 list = new class_2499();
		while (reader.canRead() && reader.peek() != ']') {
			list.add(value());
			if (!separator()) break;
			if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
		}
		expect(']');
		return list;
	}

	private boolean separator() {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == ',') {
			reader.skip();
			reader.skipWhitespace();
			return true;
		}
		return false;
	}

	private String key() throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw EXPECTED_KEY.createWithContext(reader);
		char c = reader.peek();
		return c == '"' || c == '\'' ? quoted() : unquoted();
	}

	private String unquoted() {
		int start = reader.getCursor();
		while (reader.canRead() && StringReader.isAllowedInUnquotedString(reader.peek())) reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}

	private String quoted() throws CommandSyntaxException {
		char q = reader.read();
		StringBuilder b = new StringBuilder();
		while (reader.canRead()) {
			char c = reader.read();
			if (c == q) return b.toString();
			if (c != '\\') {
				b.append(c);
				continue;
			}
			if (!reader.canRead()) break;
			char e = reader.read();
			switch (e) {
				case '\\', '"', '\'' -> b.append(e);
				case 'n' -> b.append('\n');
				case 't' -> b.append('\t');
				case 'r' -> b.append('\r');
				default -> {
					reader.setCursor(reader.getCursor() - 1);
					throw BAD_ESCAPE.createWithContext(reader, e);
				}
			}
		}
		throw UNCLOSED_STRING.createWithContext(reader);
	}

	private static class_2520 primitive(String s) {
		try {
			if (SUFFIXED_INT.matcher(s).matches()) {
				String n = s.substring(0, s.length() - 1);
				return switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
					case 'b' -> class_2481.method_23233(Byte.parseByte(n));
					case 's' -> class_2516.method_23254(Short.parseShort(n));
					default -> class_2503.method_23251(Long.parseLong(n));
				};
			}
			if (SUFFIXED_DEC.matcher(s).matches()) {
				String n = s.substring(0, s.length() - 1);
				return Character.toLowerCase(s.charAt(s.length() - 1)) == 'f'
					? class_2494.method_23244(Float.parseFloat(n)) : class_2489.method_23241(Double.parseDouble(n));
			}
			if (INT.matcher(s).matches()) return class_2497.method_23247(Integer.parseInt(s));
			if (DOUBLE.matcher(s).matches()) return class_2489.method_23241(Double.parseDouble(s));
		} catch (NumberFormatException outOfRange) {
			// A number too large for its type stays text, as in Minecraft.
		}
		if (s.equalsIgnoreCase("true")) return class_2481.method_23234(true);
		if (s.equalsIgnoreCase("false")) return class_2481.method_23234(false);
		return class_2519.method_23256(s);
	}

	private void expect(char c) throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead() || reader.peek() != c) throw EXPECTED.createWithContext(reader, String.valueOf(c));
		reader.skip();
	}
}
