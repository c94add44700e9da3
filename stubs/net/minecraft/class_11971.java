// Stand-in for Minecraft's SignBlockEntityRenderState (class_11971): a sign's two texts.
package net.minecraft;

public class class_11971 extends class_11954 {
	public class_8242 field_62739;
	public class_8242 field_62740;
	public boolean field_62743;
}
