// Stand-in for Minecraft's CakeBlock (class_2272): only the members this mod calls.
package net.minecraft;

/**
 * No bites property or shapes, unlike Minecraft's cake block.
 */
public class class_2272 extends class_2248 {
	public class_2272(class_4970.class_2251 settings) {
		super(settings);
	}
}
