// Stand-in for Minecraft's LightType (class_1944): only the members this mod calls.
package net.minecraft;

// Sky light or block light.
public enum class_1944 {
	field_9284,
	field_9282
}
