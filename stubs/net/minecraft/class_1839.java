// Stand-in for Minecraft's UseAction (class_1839): how an item in use is held.
package net.minecraft;

/**
 * Minecraft has more use actions, such as DRINK and BOW.
 */
public enum class_1839 {
	// NONE
	field_8952,
	// EAT
	field_8950,
	// SPYGLASS
	field_27079
}
