// Stand-in for Minecraft's Property (class_2769): only the members this mod calls.
package net.minecraft;

import java.util.List;
import java.util.Optional;

// A named block-state property with a fixed, ordered list of values.
public abstract class class_2769<T extends Comparable<T>> {
	private final String name;
	private final Class<T> type;

	protected class_2769(String name, Class<T> type) {
		this.name = name;
		this.type = type;
	}

	public String method_11899() {
		return name;
	}

	public Class<T> method_11902() {
		return type;
	}

	public abstract List<T> method_11898();

	// The value as written in a state string, e.g. "true", "7", "north".
	public abstract String method_11901(T value);

	public abstract Optional<T> method_11900(String text);

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2769<?> p && name.equals(p.name) && type == p.type
				&& method_11898().equals(p.method_11898());
	}

	@Override
	public int hashCode() {
		return 31 * (31 * name.hashCode() + type.hashCode()) + method_11898().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{name=" + name + ", values=" + method_11898() + "}";
	}
}
