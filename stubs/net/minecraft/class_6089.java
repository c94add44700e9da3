// Stand-in for Minecraft's LightBlock (class_6089): only the members this mod calls.
package net.minecraft;

// The invisible light source: no shape at all, light from its level.
public class class_6089 extends class_2248 {
	public static final class_2758 field_31187 = class_2741.field_12538;
	public static final class_2746 field_31188 = class_2741.field_12508;

	public class_6089(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_31187, 15).method_11657(field_31188, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_31187, field_31188);
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		// This is always empty here; Minecraft gives a full cube when the context holds a light
		// item.
		return class_259.method_1073();
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		return state.method_11654(field_31188) ? class_3612.field_15910.method_15785() : super.method_9545(state);
	}
}
