// Stand-in for Minecraft's PathNodeType (class_7): what a cell is to a walking mob, with its path penalty.
package net.minecraft;

/**
 * Eight kinds; Minecraft's has many more.
 */
public enum class_7 {
	field_22(-1.0F),
	field_7(0.0F),
	field_12(0.0F),
	field_23(0.0F),
	field_10(-1.0F),
	field_8(-1.0F),
	DOOR_WOOD_CLOSED(-1.0F),
	DOOR_OPEN(0.0F);

	private final float defaultPenalty;

	class_7(float defaultPenalty) {
		this.defaultPenalty = defaultPenalty;
	}

	public float method_11() {
		return defaultPenalty;
	}
}
