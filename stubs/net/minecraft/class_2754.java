// Stand-in for Minecraft's EnumProperty (class_2754): only the members this mod calls.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
	private final List<T> values;

	private class_2754(String name, Class<T> type, List<T> values) {
		super(name, type);
		// An empty list is refused, but value names that repeat are not; Minecraft's enum property
		// also throws when two values share a name.
		if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
		this.values = List.copyOf(values);
	}

	public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
		return new class_2754<>(name, type, Arrays.asList(type.getEnumConstants()));
	}

	@SafeVarargs
	public static <T extends Enum<T> & class_3542> class_2754<T> method_11849(String name, Class<T> type, T... values) {
		return new class_2754<>(name, type, Arrays.asList(values));
	}

	@Override
	public List<T> method_11898() {
		return values;
	}

	@Override
	public String method_11901(T value) {
		return value.method_15434();
	}

	@Override
	public Optional<T> method_11900(String text) {
		for (T v : values) if (v.method_15434().equals(text)) return Optional.of(v);
		return Optional.empty();
	}
}
