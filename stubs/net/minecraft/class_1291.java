// Stand-in for Minecraft's StatusEffect (class_1291): a kind of effect and the attribute changes it brings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1291 {
	private final String id;
	private final List<Modifier> modifiers = new ArrayList<>();

	protected class_1291(String id, int color) {
		// The color is dropped here, while Minecraft's effect keeps it.
		this.id = id;
	}

	// addAttributeModifier: applied per level (amount times amplifier + 1) while the effect lasts.
	public class_1291 method_5566(class_6880<class_1320> attribute, class_2960 id, double amount,
			class_1322.class_1323 operation) {
		modifiers.add(new Modifier(attribute, id, amount, operation));
		return this;
	}

	public List<Modifier> modifiers() {
		return modifiers;
	}

	@Override
	public String toString() {
		return id;
	}

	public record Modifier(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) {
	}
}
