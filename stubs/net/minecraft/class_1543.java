// Stand-in for Minecraft's IllagerEntity (class_1543): a raider of the illager kind.
package net.minecraft;

public abstract class class_1543 extends class_3763 {
	protected class_1543(class_1299<? extends class_1543> type, class_1937 world) {
		super(type, world);
	}

	// getState: how the illager holds its arms.
	public class_1544 method_6990() {
		return class_1544.field_7207;
	}

	// State
	public enum class_1544 {
		field_7207,
		field_7211,
		field_19012
	}
}
