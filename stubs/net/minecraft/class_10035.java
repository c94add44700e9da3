// Stand-in for Minecraft's IllagerEntityRenderState (class_10035): an illager's riding, attack, arm and swing.
package net.minecraft;

public class class_10035 extends class_10426 {
	public boolean field_53421;
	public boolean field_53422;
	public class_1306 field_53423 = class_1306.field_6183;
	public class_1543.class_1544 field_53424;
	public float field_53427;
}
