// Stand-in for Minecraft's TransparentBlock (class_8923), the glass blocks: only the members this mod calls.
package net.minecraft;

public class class_8923 extends class_2373 {
	/**
	 * There is only a constructor; Minecraft's glass shape and light overrides are absent.
	 */
	public class_8923(class_4970.class_2251 settings) {
		super(settings);
	}
}
