// Stand-in for Minecraft's HangingSignBlock (class_7713): a sign hanging from a ceiling, turned in sixteen steps.
package net.minecraft;

public class class_7713 extends class_2478 {
	// ROTATION
	public static final class_2758 field_40300 = class_2741.field_12532;

	public class_7713(class_4719 type, class_4970.class_2251 settings) {
		super(type, settings);
		method_9590(method_9564().method_11657(field_40300, 0).method_11657(class_2741.field_12508, false));
	}

	// Sixteen steps of 22.5 degrees.
	@Override
	public float method_49814(class_2680 state) {
		return state.method_11654(field_40300) * 22.5F;
	}
}
