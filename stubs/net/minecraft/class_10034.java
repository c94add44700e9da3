// Stand-in for Minecraft's BipedEntityRenderState (class_10034): the poses of a two-legged body.
package net.minecraft;

public class class_10034 extends class_10426 {
	public float field_53403;
	public boolean field_53410;
	public boolean field_53411;
	public boolean field_53412;
	public boolean field_53413;
}
