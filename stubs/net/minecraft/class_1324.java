// Stand-in for Minecraft's EntityAttributeInstance (class_1324): a base value and modifiers; the value is computed.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
	private final class_6880<class_1320> attribute;
	private double baseValue;
	private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

	public class_1324(class_6880<class_1320> attribute, double baseValue) {
		this.attribute = attribute;
		this.baseValue = baseValue;
	}

	public double method_6201() {
		return baseValue;
	}

	/**
	 * No update callback runs here, unlike Minecraft, which notifies the instance's callback when
	 * the base changes.
	 */
	public void method_6192(double baseValue) {
		this.baseValue = baseValue;
	}

	// addTemporaryModifier
	public void method_26837(class_1322 modifier) {
		if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
			throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		}
	}

	// updateModifier
	public void method_55695(class_1322 modifier) {
		modifiers.put(modifier.id(), modifier);
	}

	public boolean method_6200(class_2960 id) {
		return modifiers.remove(id) != null;
	}

	// getValue: base plus additions, plus base multiples, times each total multiplier; kept in the attribute's bounds.
	public double method_6194() {
		double base = baseValue;
		for (class_1322 m : modifiers.values()) {
			if (m.operation() == class_1322.class_1323.field_6328) base += m.amount();
		}
		double value = base;
		for (class_1322 m : modifiers.values()) {
			if (m.operation() == class_1322.class_1323.field_6330) value += base * m.amount();
		}
		for (class_1322 m : modifiers.values()) {
			if (m.operation() == class_1322.class_1323.field_6331) value *= 1.0 + m.amount();
		}
		return attribute.comp_349().method_6165(value);
	}
}
