// Stand-in for Minecraft's Item (class_1792): an item kind, with its default components.
package net.minecraft;

public class class_1792 implements class_1935 {
	private final int maxCount;
	final class_1839 useAction;
	// Defaults are made once, so every stack of this item shares the same values.
	private final java.util.Map<class_9331<?>, Object> defaults = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

	// What holding it in the main hand adds to the holder's attributes (a weapon's attack damage and speed).
	private final java.util.Map<class_6880<class_1320>, class_1322> mainHand;

	public class_1792(class_1792.class_1793 settings) {
		this.maxCount = settings.maxCount;
		this.useAction = settings.useAction;
		this.mainHand = java.util.Map.copyOf(settings.mainHand);
	}

	// Host side: the attribute modifiers this item gives while held in the main hand.
	public void mainHandModifiers(java.util.function.BiConsumer<class_6880<class_1320>, class_1322> to) {
		mainHand.forEach(to);
	}

	@Override
	public class_1792 method_8389() {
		return this;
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
		// Only these three types get a default here; Minecraft's items also carry defaults such as
		// rarity, lore, enchantments and attribute modifiers, which read as null in this stub.
		Object value = null;
		if (type == class_9334.field_50071) {
			value = maxCount;
		} else if (type == class_9334.field_54199) {
			value = id();
		} else if (type == class_9334.field_50239) {
			class_2960 id = id();
			// Every item gets an item. key, even a block item; Minecraft names a block item by its
			// block's block. key.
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
		final java.util.Map<class_6880<class_1320>, class_1322> mainHand = new java.util.LinkedHashMap<>();

		// A weapon: attack damage added to the holder's, attack speed added to the holder's 4 per second.
		class_1792.class_1793 weapon(double attackDamage, double attackSpeed) {
			mainHand.put(class_5134.field_23721, new class_1322(class_2960.method_60656("base_attack_damage"), attackDamage, class_1322.class_1323.field_6328));
			mainHand.put(class_5134.field_23723, new class_1322(class_2960.method_60656("base_attack_speed"), attackSpeed, class_1322.class_1323.field_6328));
			return this;
		}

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
