// Stand-in for Minecraft's RaycastContext (class_3959): only the members this mod calls.
package net.minecraft;

// The arguments of a block raycast; the level (class_1922.method_17742) walks the blocks.
public class class_3959 {
	private final class_243 start;
	private final class_243 end;
	private final class_3960 shapeType;

	public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
		this(start, end, shapeType, fluidHandling, class_3726.method_16195(entity));
	}

	public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 shapeContext) {
		// The fluid handling and shape context are dropped here, whereas Minecraft passes the
		// context into the shape lookup and uses the fluid handling to decide whether fluids are
		// hit.
		this.start = start;
		this.end = end;
		this.shapeType = shapeType;
	}

	public class_243 method_17750() {
		return start;
	}

	public class_243 method_17747() {
		return end;
	}

	// The shape of the block that this raycast tests: outline (field_17559), else collision (field_17558 COLLIDER, field_23142 VISUAL).
	public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
		return shapeType == class_3960.field_17559 ? state.method_26218(world, pos) : state.method_26220(world, pos);
	}

	public enum class_3960 {
		field_17558,
		field_17559,
		field_23142
	}

	public enum class_242 {
		field_1348
	}
}
