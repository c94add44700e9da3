// Stand-in for Minecraft's FenceGateBlock (class_2349): only the members this mod calls.
package net.minecraft;

public class class_2349 extends class_2383 {
	public static final class_2746 field_11026 = class_2741.field_12537;

	public class_2349(class_4970.class_2251 settings) {
		super(settings);
	}
}
