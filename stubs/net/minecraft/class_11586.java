// Stand-in for Minecraft's ShelfBlock (class_11586): only the members this mod calls.
package net.minecraft;

public class class_11586 extends class_2248 {
	public static final class_2746 field_61424 = class_2741.field_12484;
	public static final class_2754<class_2350> field_61425 = class_2741.field_12481;
	public static final class_2746 field_61427 = class_2741.field_12508;

	public class_11586(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_61424, false).method_11657(field_61425, class_2350.field_11043)
				.method_11657(field_61427, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_61424, field_61425, field_61427);
	}

	// A shelf board against the wall behind it.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_2383.sideBoard(state.method_11654(field_61425).method_10153(), 5, 0, 16);
	}
}
