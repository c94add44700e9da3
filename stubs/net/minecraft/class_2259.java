// Stand-in for Minecraft's BlockArgumentParser (class_2259): only the members this mod calls.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

// Reads "ns:id[prop=value,...]{snbt}" into a block state, looking the block up in the given registry view.
public class class_2259 {
	private static final DynamicCommandExceptionType INVALID_BLOCK_ID = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
	private static final DynamicCommandExceptionType PROPERTY_ERROR = new DynamicCommandExceptionType(text -> new LiteralMessage(String.valueOf(text)));
	private static final SimpleCommandExceptionType UNCLOSED_PROPERTIES = new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));
	private static final SimpleCommandExceptionType NBT_NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("NBT is not allowed here"));

	private class_2259() {
	}

	public static class_7211 method_41957(class_7225<class_2248> registry, String string, boolean allowSnbt) throws CommandSyntaxException {
		StringReader reader = new StringReader(string);
		class_7211 result = method_41955(registry, reader, allowSnbt);
		if (reader.canRead()) {
			throw new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data in block argument")).createWithContext(reader);
		}
		return result;
	}

	/**
	 * Unlike Minecraft's parser, this one records no completion suggestions while it reads.
	 */
	public static class_7211 method_41955(class_7225<class_2248> registry, StringReader reader, boolean allowSnbt) throws CommandSyntaxException {
		int start = reader.getCursor();
		class_2960 id = readId(reader);
		Optional<class_6880.class_6883<class_2248>> entry = registry.method_46746(class_5321.method_29179(class_7924.field_41254, id));
		if (entry.isEmpty()) {
			reader.setCursor(start);
			throw INVALID_BLOCK_ID.createWithContext(reader, id);
		}
		class_2248 block = entry.get().comp_349();
		class_2680 state = block.method_9564();
		Map<class_2769<?>, Comparable<?>> properties = new LinkedHashMap<>();
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			reader.skipWhitespace();
			while (reader.canRead() && reader.peek() != ']') {
				int at = reader.getCursor();
				String name = reader.readString();
				class_2769<?> property = block.method_9595().method_11663(name);
				if (property == null) {
					reader.setCursor(at);
					throw PROPERTY_ERROR.createWithContext(reader, "Block " + id + " does not have property '" + name + "'");
				}
				if (properties.containsKey(property)) {
					reader.setCursor(at);
					throw PROPERTY_ERROR.createWithContext(reader, "Property '" + name + "' can only be set once for block " + id);
				}
				reader.skipWhitespace();
				reader.expect('=');
				reader.skipWhitespace();
				int valueAt = reader.getCursor();
				String value = reader.readString();
				if (value.isEmpty()) {
					throw PROPERTY_ERROR.createWithContext(reader, "Expected value for property '" + name + "' on block " + id);
				}
				state = with(state, property, value, properties, reader, valueAt, id);
				reader.skipWhitespace();
				if (reader.canRead() && reader.peek() == ',') {
					reader.skip();
					reader.skipWhitespace();
				} else if (!reader.canRead() || reader.peek() != ']') {
					throw UNCLOSED_PROPERTIES.createWithContext(reader);
				}
			}
			if (!reader.canRead()) throw UNCLOSED_PROPERTIES.createWithContext(reader);
			reader.skip();
		}
		class_2487 nbt = null;
		if (reader.canRead() && reader.peek() == '{') {
			if (!allowSnbt) throw NBT_NOT_ALLOWED.createWithContext(reader);
			nbt = new class_2522(reader).method_10727();
		}
		return new class_7211(state, Map.copyOf(properties), nbt);
	}

	private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value,
			Map<class_2769<?>, Comparable<?>> properties, StringReader reader, int valueAt, class_2960 id) throws CommandSyntaxException {
		Optional<T> parsed = property.method_11900(value);
		if (parsed.isEmpty()) {
			reader.setCursor(valueAt);
			throw PROPERTY_ERROR.createWithContext(reader, "Block " + id + " does not accept '" + value + "' for " + property.method_11899() + " property");
		}
		properties.put(property, parsed.get());
		return state.method_11657(property, parsed.get());
	}

	private static class_2960 readId(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && validIdChar(reader.peek())) reader.skip();
		String text = reader.getString().substring(start, reader.getCursor());
		try {
			return class_2960.method_60654(text);
		} catch (RuntimeException e) {
			reader.setCursor(start);
			throw new SimpleCommandExceptionType(new LiteralMessage("Invalid ID: " + text)).createWithContext(reader);
		}
	}

	private static boolean validIdChar(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
	}

	public record class_7211(class_2680 comp_622, Map<class_2769<?>, Comparable<?>> comp_623, class_2487 comp_624) {
	}
}
