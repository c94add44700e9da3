// Stand-in for Minecraft's SpawnReason (class_3730): only the members this mod calls.
package net.minecraft;

public enum class_3730 {
	field_16459,
	field_16462,
	field_16467;
}
