// Stand-in for Minecraft's StairsBlock (class_2510): only the members this mod calls.
package net.minecraft;

public class class_2510 extends class_2248 {
	public static final class_2754<class_2350> field_11571 = class_2741.field_12481;
	public static final class_2754<class_2760> field_11572 = class_2741.field_12518;
	public static final class_2754<class_2778> field_11565 = class_2741.field_12535;
	public static final class_2746 field_11573 = class_2741.field_12508;

	/**
	 * Takes only settings, unlike Minecraft's StairsBlock constructor, which also takes the base
	 * block state the stairs copy.
	 */
	public class_2510(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_11571, class_2350.field_11043).method_11657(field_11572, class_2760.field_12617)
				.method_11657(field_11565, class_2778.field_12710).method_11657(field_11573, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11571, field_11572, field_11565, field_11573);
	}

	// A half slab plus a step along the facing side (the straight shape for every stair shape).
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		boolean top = state.method_11654(field_11572) == class_2760.field_12619;
		class_265 slab = top ? method_9541(0, 8, 0, 16, 16, 16) : method_9541(0, 0, 0, 16, 8, 16);
		class_265 step = class_2383.sideBoard(state.method_11654(field_11571), 8, top ? 0 : 8, top ? 8 : 16);
		return class_259.method_1084(slab, step);
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		return state.method_11654(field_11573) ? class_3612.field_15910.method_15785() : super.method_9545(state);
	}
}
