// Stand-in for Minecraft's PlayerModelPart (class_1664): the skin layers a player can show or hide.
package net.minecraft;

/**
 * Only the sleeves; Minecraft's enum also has the cape, jacket, both pant legs and hat.
 */
public enum class_1664 {
	field_7568, // LEFT_SLEEVE
	field_7570; // RIGHT_SLEEVE

	// getBitFlag: this part's bit in the shown-parts byte (Minecraft numbers the sleeves 2 and 3).
	public int method_7430() {
		return switch (this) {
			case field_7568 -> 1 << 2;
			case field_7570 -> 1 << 3;
		};
	}
}
