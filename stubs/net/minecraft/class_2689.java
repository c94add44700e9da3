// Stand-in for Minecraft's StateManager (class_2689): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Every state of one owner: all combinations of its properties, made once.
public class class_2689<O, S extends class_2688<O, S>> {
	private final Map<String, class_2769<?>> properties;
	private final List<S> states;

	protected class_2689(O owner, class_2691<O, S> factory, Map<String, class_2769<?>> properties) {
		this.properties = new TreeMap<>(properties);
		List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
		combos.add(new LinkedHashMap<>());
		for (class_2769<?> property : this.properties.values()) {
			List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<class_2769<?>, Comparable<?>> combo : combos) {
				for (Comparable<?> value : property.method_11898()) {
					Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
					m.put(property, value);
					next.add(m);
				}
			}
			combos = next;
		}
		Map<Map<class_2769<?>, Comparable<?>>, S> byValues = new HashMap<>();
		List<S> list = new ArrayList<>();
		for (Map<class_2769<?>, Comparable<?>> combo : combos) {
			S state = factory.create(owner, combo);
			byValues.put(new HashMap<>(combo), state);
			list.add(state);
		}
		for (S state : list) state.linkStates(byValues);
		this.states = List.copyOf(list);
	}

	public List<S> method_11662() {
		return states;
	}

	public S method_11664() {
		return states.getFirst();
	}

	public class_2769<?> method_11663(String name) {
		return properties.get(name);
	}

	public interface class_2691<O, S> {
		S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
	}

	public static class class_2690<O, S extends class_2688<O, S>> {
		private final O owner;
		private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

		public class_2690(O owner) {
			this.owner = owner;
		}

		public class_2690<O, S> method_11667(class_2769<?>... add) {
			for (class_2769<?> property : add) {
				// Only a repeated name is refused here. Minecraft's builder also refuses names
				// outside [a-z0-9_], value names outside that set, and properties with fewer than
				// two values.
				if (properties.containsKey(property.method_11899())) throw new IllegalArgumentException(owner + " has duplicate property " + property.method_11899());
				properties.put(property.method_11899(), property);
			}
			return this;
		}

		public class_2689<O, S> method_11668(class_2691<O, S> factory) {
			return new class_2689<>(owner, factory, properties);
		}
	}
}
