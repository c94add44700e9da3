// Stand-in for Minecraft's AbstractSignBlock (class_2478): only the members this mod calls.
package net.minecraft;

public abstract class class_2478 extends class_2248 implements class_2343 {
	private final class_4719 woodType;

	protected class_2478(class_4719 type, class_4970.class_2251 settings) {
		super(settings);
		this.woodType = type;
	}

	// getWoodType
	public class_4719 method_24025() {
		return woodType;
	}

	// getRotationDegrees: which way the sign faces, in degrees.
	public abstract float method_49814(class_2680 state);

	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new class_2625(pos, state);
	}

	// Signs have an outline but nothing to bump into.
	@Override
	protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1073();
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		return state.method_61767(class_2741.field_12508, false) ? class_3612.field_15910.method_15785() : super.method_9545(state);
	}
}
