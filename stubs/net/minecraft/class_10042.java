// Stand-in for Minecraft's LivingEntityRenderState (class_10042): body and head turn, limbs and pose of a living entity.
package net.minecraft;

public class class_10042 extends class_10017 {
	public float field_53446;
	// head yaw relative to the body, degrees
	public float field_53447;
	public float field_53448;
	// limb swing position and amplitude
	public float field_53450;
	public float field_53451;
	public boolean field_53458;
	public boolean field_53461;
	public class_4050 field_53465 = class_4050.field_18076;
}
