// Stand-in for Minecraft's TrapdoorBlock (class_2533): only the members this mod calls.
package net.minecraft;

/**
 * Takes no block set type and adds no open, half or powered property, unlike Minecraft's
 * TrapdoorBlock.
 */
public class class_2533 extends class_2383 {
	public class_2533(class_4970.class_2251 settings) {
		super(settings);
	}
}
