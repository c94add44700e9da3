// Stand-in for Minecraft's Heightmap (class_2902): only the members this mod calls.
package net.minecraft;

public class class_2902 {
	public enum class_2903 {
		// MOTION_BLOCKING: the top block that blocks movement or holds a fluid.
		field_13197
	}
}
