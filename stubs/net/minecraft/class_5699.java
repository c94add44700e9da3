// Stand-in for Minecraft's Codecs (class_5699): only the id mapper the mod registers into.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5699 {
	private class_5699() {
	}

	// IdMapper: ids and values both ways; an id or a value may be put once.
	public static final class class_10388<I, V> {
		private final Map<I, V> values = new HashMap<>();
		private final Map<V, I> ids = new HashMap<>();

		// put
		public synchronized class_10388<I, V> method_65325(I id, V value) {
			if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate entry " + id);
			if (ids.containsKey(value)) throw new IllegalArgumentException("Value " + value + " already has id " + ids.get(value));
			values.put(id, value);
			ids.put(value, id);
			return this;
		}

		public synchronized V getValue(I id) {
			return values.get(id);
		}
	}
}
