// Stand-in for Minecraft's Registry (class_2378): ids, raw ids and values mapped both ways; owners register their entries into it.
package net.minecraft;

import java.util.stream.Stream;

public interface class_2378<T> extends class_7225.class_7226<T>, Iterable<T> {
	// getId: null when the value is not registered
	class_2960 method_10221(T value);

	// get(Identifier): null when nothing is registered under the id
	T method_63535(class_2960 id);

	// containsId
	boolean method_10250(class_2960 id);

	// get(RegistryKey)
	T method_29107(class_5321<T> key);

	// getEntry(value): the registered reference, or a direct entry for an unregistered value
	class_6880<T> method_47983(T value);

	// stream
	Stream<T> method_10220();

	// Stand-in helper: adds the value under the key and returns its reference (what register does inside).
	class_6880.class_6883<T> add(class_5321<T> key, T value);

	// register(registry, id, value)
	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
		return method_39197(registry, class_5321.method_29179(registry.registryKey(), id), value);
	}

	// register(registry, "id", value)
	static <T> T method_10226(class_2378<? super T> registry, String id, T value) {
		return method_10230(registry, class_2960.method_60654(id), value);
	}

	// register(registry, key, value)
	static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
		registry.add(key, value);
		return value;
	}

	// registerReference(registry, id, value)
	static <T> class_6880.class_6883<T> method_47985(class_2378<T> registry, class_2960 id, T value) {
		return registry.add(class_5321.method_29179(registry.registryKey(), id), value);
	}

	// Stand-in helper: the key this registry is filed under.
	class_5321<? extends class_2378<T>> registryKey();
}
