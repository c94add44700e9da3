// Stand-in for Minecraft's FenceGateBlock (class_2349): only the members this mod calls.
package net.minecraft;

public class class_2349 extends class_2383 {
	public static final class_2746 field_11026 = class_2741.field_12537;
	public static final class_2746 field_11024 = class_2741.field_12484;
	public static final class_2746 field_11561 = class_2741.field_12491;

	public class_2349(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_11177, class_2350.field_11043).method_11657(field_11026, false)
				.method_11657(field_11024, false).method_11657(field_11561, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11177, field_11026, field_11024, field_11561);
	}

	// A thin gate across the block, crosswise to its facing.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		double top = state.method_11654(field_11561) ? 13 : 16;
		return state.method_11654(field_11177).method_10166() == class_2350.class_2351.field_11051
				? method_9541(0, 0, 6, 16, top, 10) : method_9541(6, 0, 0, 10, top, 16);
	}

	// Open gates let everything through; closed ones stand a block and a half high, like a fence.
	@Override
	protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		if (state.method_11654(field_11026)) return class_259.method_1073();
		return state.method_11654(field_11177).method_10166() == class_2350.class_2351.field_11051
				? method_9541(0, 0, 6, 16, 24, 10) : method_9541(6, 0, 0, 10, 24, 16);
	}
}
