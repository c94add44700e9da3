// Stand-in for Minecraft's DataTracker (class_2945): an entity's synced values, kept by name.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
	private final Map<String, Object> values = new HashMap<>();

	public class_2945(class_1297 entity) {
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T fallback) {
		Object v = values.get(key);
		return v == null ? fallback : (T) v;
	}

	public void set(String key, Object value) {
		if (value == null) values.remove(key);
		else values.put(key, value);
	}

	private final Map<class_2940<?>, Object> tracked = new HashMap<>();

	// get: the value set for this key, else the key's starting value.
	@SuppressWarnings("unchecked")
	public <T> T method_12789(class_2940<T> data) {
		return tracked.containsKey(data) ? (T) tracked.get(data) : data.initial();
	}

	public <T> void method_12778(class_2940<T> data, T value) {
		// Only stores the value. Minecraft's tracker also marks the entry dirty for syncing and
		// calls the entity's onTrackedDataSet when the value changes.
		tracked.put(data, value);
	}
}
