// Stand-in for Minecraft's BlockEntityRenderState (class_11954): a block entity's position, state and light.
package net.minecraft;

public class class_11954 {
	public class_2338 field_62673 = class_2338.field_10980;
	public class_2680 field_62674;
	public int field_62676;
}
