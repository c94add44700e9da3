// Stand-in for Minecraft's DoorBlock (class_2323): only the members this mod calls.
package net.minecraft;

public class class_2323 extends class_2248 {
	public static final class_2754<class_2350> field_10938 = class_2741.field_12481;
	public static final class_2746 field_10945 = class_2741.field_12537;
	public static final class_2754<class_2750> field_10941 = class_2741.field_12520;
	public static final class_2746 field_10940 = class_2741.field_12484;
	public static final class_2754<class_2756> field_10946 = class_2741.field_12533;

	public class_2323(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(field_10938, class_2350.field_11043).method_11657(field_10945, false)
				.method_11657(field_10941, class_2750.field_12588).method_11657(field_10940, false)
				.method_11657(field_10946, class_2756.field_12607));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_10946, field_10938, field_10945, field_10941, field_10940);
	}

	// Closed, the door lies against its back; open, it swings to the side away from its hinge.
	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		class_2350 facing = state.method_11654(field_10938);
		class_2350 side = !state.method_11654(field_10945) ? facing.method_10153()
				: state.method_11654(field_10941) == class_2750.field_12586 ? facing.method_10170() : facing.method_10160();
		return class_2383.sideBoard(side, 3, 0, 16);
	}

	public boolean method_30841(class_2680 state) {
		return state.method_11654(field_10945);
	}

	// Opens or closes both halves of the door standing at pos.
	public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
		if (!state.method_27852(this) || state.method_11654(field_10945) == open) return;
		// Minecraft's door sets only this half, then plays a sound and emits a game event; here
		// both halves are set directly, with neither sound nor event.
		world.method_8652(pos, state.method_11657(field_10945, open), 10);
		class_2338 other = state.method_11654(field_10946) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
		class_2680 otherState = world.method_8320(other);
		if (otherState.method_27852(this) && otherState.method_11654(field_10946) != state.method_11654(field_10946)) {
			world.method_8652(other, otherState.method_11657(field_10945, open), 10);
		}
	}
}
