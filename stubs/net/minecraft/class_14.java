// Stand-in for Minecraft's LandPathNodeMaker (class_14): cells for mobs that walk on the ground.
package net.minecraft;

public class class_14 extends class_8 {
	// Blocks whose collision reaches no higher than this are walked over as floor.
	private static final double FLAT = 0.1875;

	@Override
	public class_7 method_17(class_9316 context, int x, int y, int z) {
		class_2338 pos = new class_2338(x, y, z);
		class_2680 state = context.method_57623(pos);
		if (state.method_26204() instanceof class_2323 door) {
			if (door.method_30841(state)) return class_7.DOOR_OPEN;
			return state.method_26164(class_3481.field_15494) ? class_7.DOOR_WOOD_CLOSED : class_7.field_8;
		}
		// Only the collision shape decides from here, so water, lava, fire, fences and the like
		// get no node types of their own as they do in Minecraft.
		class_265 shape = state.method_26220(context.method_57621(), pos);
		if (!shape.method_1110()) {
			double top = shape.method_1105(class_2350.class_2351.field_11052);
			if (top > 1.0) return class_7.field_10;
			if (top > FLAT) return class_7.field_22;
			return class_7.field_12;
		}
		class_2338 below = pos.method_10074();
		class_265 floor = context.method_57623(below).method_26220(context.method_57621(), below);
		return floor.method_1110() ? class_7.field_7 : class_7.field_12;
	}
}
