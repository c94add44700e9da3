// Stand-in for Minecraft's State (class_2688): only the members this mod calls.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

// One combination of property values of an owner (a block); its neighbours are found through a table.
public abstract class class_2688<O, S> {
	protected final O field_24739;
	private final Map<class_2769<?>, Comparable<?>> entries;
	private Map<class_2769<?>, Map<Comparable<?>, S>> withTable;

	protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
		this.field_24739 = owner;
		this.entries = Collections.unmodifiableMap(entries);
	}

	public Collection<class_2769<?>> method_28501() {
		return entries.keySet();
	}

	public boolean method_28498(class_2769<?> property) {
		return entries.containsKey(property);
	}

	public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
		Comparable<?> value = entries.get(property);
		if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
		return property.method_11902().cast(value);
	}

	public <T extends Comparable<T>> T method_61767(class_2769<T> property, T fallback) {
		Comparable<?> value = entries.get(property);
		return value == null ? fallback : property.method_11902().cast(value);
	}

	public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
		Comparable<?> current = entries.get(property);
		if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
		if (current.equals(value)) return self();
		S next = withTable.get(property).get(value);
		if (next == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739 + ", it is not an allowed value");
		return next;
	}

	@SuppressWarnings("unchecked")
	private S self() {
		return (S) this;
	}

	// Called once by the state manager after every state of the owner exists.
	void linkStates(Map<Map<class_2769<?>, Comparable<?>>, S> all) {
		// A second call here just replaces the table, whereas Minecraft's own state class throws
		// IllegalStateException when its table has already been built.
		Map<class_2769<?>, Map<Comparable<?>, S>> table = new HashMap<>();
		for (class_2769<?> property : entries.keySet()) {
			Map<Comparable<?>, S> row = new HashMap<>();
			for (Comparable<?> value : property.method_11898()) {
				Map<class_2769<?>, Comparable<?>> key = new HashMap<>(entries);
				key.put(property, value);
				row.put(value, all.get(key));
			}
			table.put(property, row);
		}
		this.withTable = table;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static String valueName(class_2769 property, Comparable value) {
		return property.method_11901(value);
	}

	@Override
	public String toString() {
		if (entries.isEmpty()) return String.valueOf(field_24739);
		return field_24739 + entries.entrySet().stream()
				.map(e -> e.getKey().method_11899() + "=" + valueName(e.getKey(), e.getValue()))
				.collect(Collectors.joining(",", "[", "]"));
	}
}
