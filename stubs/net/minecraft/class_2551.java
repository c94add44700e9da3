// Stand-in for Minecraft's WallSignBlock (class_2551): only the members this mod calls.
package net.minecraft;

public class class_2551 extends class_2478 {
	public static final class_2754<class_2350> field_11726 = class_2741.field_12481;

	public class_2551(class_4719 type, class_4970.class_2251 settings) {
		super(type, settings);
		method_9590(method_9564().method_11657(field_11726, class_2350.field_11043).method_11657(class_2741.field_12508, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11726, class_2741.field_12508);
	}

	@Override
	public float method_49814(class_2680 state) {
		return state.method_11654(field_11726).method_10144();
	}

	// A thin board on the wall behind the sign's face.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_2383.sideBoard(state.method_11654(field_11726).method_10153(), 2, 4.5, 12.5);
	}
}
