// Stand-in for Minecraft's Item (class_1792): an item kind, with its default components.
package net.minecraft;

public class class_1792 implements class_1935 {
	private final int maxCount;
	final class_1839 useAction;
	// Defaults are made once, so every stack of this item shares the same values.
	private final java.util.Map<class_9331<?>, Object> defaults = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

	public class_1792(class_1792.class_1793 settings) {
		this.maxCount = settings.maxCount;
		this.useAction = settings.useAction;
	}

	@Override
	public class_1792 method_8389() {
		return this;
	}

	public class_1799 method_7854() {
		return new class_1799(this);
	}

	// The value a stack of this item has for a component it does not set itself.
	@SuppressWarnings("unchecked")
	<T> T defaultComponent(class_9331<? extends T> type) {
		if (defaults.containsKey(type)) return (T) defaults.get(type);
		// Not registered yet: the id is not known, so nothing is kept.
		if (class_7923.field_41178.method_63535(id()) != this) return (T) makeDefault(type);
		Object value = makeDefault(type);
		defaults.put(type, value);
		return (T) value;
	}

	private Object makeDefault(class_9331<?> type) {
		Object value = null;
		if (type == class_9334.field_50071) {
			value = maxCount;
		} else if (type == class_9334.field_54199) {
			value = id();
		} else if (type == class_9334.field_50239) {
			class_2960 id = id();
			value = class_2561.method_43471("item." + id.method_12836() + "." + id.method_12832());
		}
		return value;
	}

	private class_2960 id() {
		return class_7923.field_41178.method_10221(this);
	}

	@Override
	public String toString() {
		return String.valueOf(id());
	}

	public static class class_1793 {
		int maxCount = 64;
		class_1839 useAction = class_1839.field_8952;

		// Food is eaten: the stand-in's form of a consumable component.
		class_1792.class_1793 eaten() {
			this.useAction = class_1839.field_8950;
			return this;
		}

		public class_1792.class_1793 method_7889(int maxCount) {
			if (maxCount < 1 || maxCount > 99) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
			this.maxCount = maxCount;
			return this;
		}
	}
}
