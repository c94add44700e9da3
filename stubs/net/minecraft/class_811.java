// Stand-in for Minecraft's ItemDisplayContext (class_811): where an item model is shown.
package net.minecraft;

/**
 * Only NONE is defined; Minecraft's enum also has the hand, head, ground, GUI and fixed views.
 */
public enum class_811 {
	// NONE: the model as it is, untransformed
	field_4315
}
