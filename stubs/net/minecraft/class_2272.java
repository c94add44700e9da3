// Stand-in for Minecraft's CakeBlock (class_2272): only the members this mod calls.
package net.minecraft;

public class class_2272 extends class_2248 {
	public static final class_2758 field_10739 = class_2758.method_11867("bites", 0, 6);

	public class_2272(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_10739, 0));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_10739);
	}

	// Each bite takes two sixteenths off the west end.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return method_9541(1 + state.method_11654(field_10739) * 2, 0, 1, 15, 8, 15);
	}
}
