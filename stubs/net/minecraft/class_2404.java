// Stand-in for Minecraft's FluidBlock (class_2404): only the members this mod calls.
package net.minecraft;

// Water or lava standing in the level: no shape, its fluid as its fluid state.
public class class_2404 extends class_2248 {
	public static final class_2758 field_11278 = class_2741.field_12538;
	private final class_3611 fluid;

	public class_2404(class_3611 fluid, class_4970.class_2251 settings) {
		super(settings);
		this.fluid = fluid;
		method_9590(method_9564().method_11657(field_11278, 0));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_11278);
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1073();
	}

	@Override
	protected class_3610 method_9545(class_2680 state) {
		// Every level gives the fluid's default state here; the game's FluidBlock picks a fluid
		// state by the block's level.
		return fluid.method_15785();
	}
}
