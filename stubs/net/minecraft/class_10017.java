// Stand-in for Minecraft's EntityRenderState (class_10017): what a renderer took from an entity for one frame.
package net.minecraft;

public class class_10017 {
	public double field_53325;
	public double field_53326;
	public double field_53327;
	// age in ticks, with the partial tick
	public float field_53328;
	public float field_53330;
	public boolean field_53333;
	public class_2561 field_53337;
	public float field_61822;
	// packed block and sky light
	public int field_61820;
}
