// Stand-in for Minecraft's PlayerEntityRenderState (class_10055): a player's body state with its skin.
package net.minecraft;

public class class_10055 extends class_10034 {
	public class_8685 field_53520;
}
