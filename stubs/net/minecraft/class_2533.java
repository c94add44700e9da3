// Stand-in for Minecraft's TrapdoorBlock (class_2533): only the members this mod calls.
package net.minecraft;

public class class_2533 extends class_2383 {
	public static final class_2746 field_11631 = class_2741.field_12537;
	public static final class_2754<class_2760> field_11625 = class_2741.field_12518;
	public static final class_2746 field_11629 = class_2741.field_12484;
	public static final class_2746 field_11626 = class_2741.field_12508;

	public class_2533(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_11177, class_2350.field_11043).method_11657(field_11631, false)
				.method_11657(field_11625, class_2760.field_12617).method_11657(field_11629, false).method_11657(field_11626, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11177, field_11631, field_11625, field_11629, field_11626);
	}

	// Closed: a lid at the bottom or top; open: a board against its back.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		if (state.method_11654(field_11631)) return class_2383.sideBoard(state.method_11654(field_11177).method_10153(), 3, 0, 16);
		return state.method_11654(field_11625) == class_2760.field_12619 ? method_9541(0, 13, 0, 16, 16, 16) : method_9541(0, 0, 0, 16, 3, 16);
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		return state.method_11654(field_11626) ? class_3612.field_15910.method_15785() : super.method_9545(state);
	}
}
