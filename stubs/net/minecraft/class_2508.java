// Stand-in for Minecraft's SignBlock (class_2508), the standing sign: only the members this mod calls.
package net.minecraft;

public class class_2508 extends class_2478 {
	public static final class_2758 field_11559 = class_2741.field_12532;

	public class_2508(class_4719 type, class_4970.class_2251 settings) {
		super(type, settings);
		method_9590(method_9564().method_11657(field_11559, 0).method_11657(class_2741.field_12508, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11559, class_2741.field_12508);
	}

	// Sixteen steps of 22.5 degrees.
	@Override
	public float method_49814(class_2680 state) {
		return state.method_11654(field_11559) * 22.5F;
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return method_9541(4, 0, 4, 12, 16, 12);
	}
}
