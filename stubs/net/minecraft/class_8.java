// Stand-in for Minecraft's PathNodeMaker (class_8): tells a path search what each cell is to the mob.
package net.minecraft;

public abstract class class_8 {
	protected class_9316 field_20622;
	protected class_1308 field_33;
	protected boolean canEnterOpenDoors;
	protected boolean canOpenDoors;
	protected boolean canSwim;

	public void init(class_9316 context, class_1308 mob) {
		this.field_20622 = context;
		this.field_33 = mob;
	}

	public void method_19() {
		this.field_20622 = null;
		this.field_33 = null;
	}

	public void method_15(boolean canEnterOpenDoors) {
		this.canEnterOpenDoors = canEnterOpenDoors;
	}

	public void method_20(boolean canOpenDoors) {
		this.canOpenDoors = canOpenDoors;
	}

	public void method_14(boolean canSwim) {
		this.canSwim = canSwim;
	}

	// getDefaultNodeType: what the single block at x, y, z is.
	public abstract class_7 method_17(class_9316 context, int x, int y, int z);

	// The cell as the mob sees it: its feet block, and the blocks its height reaches, with the door rules applied.
	public class_7 nodeTypeFor(class_9316 context, int x, int y, int z) {
		class_7 feet = adjust(method_17(context, x, y, z));
		// Only this x, z column is checked, up the mob's height rounded up (1.8 gives 2 cells);
		// Minecraft also checks its width.
		int height = Math.max(1, (int) Math.ceil(field_33.method_17682()));
		for (int dy = 1; dy < height; dy++) {
			class_7 above = adjust(method_17(context, x, y + dy, z));
			if (above.method_11() < 0.0F) return class_7.field_22;
		}
		return feet;
	}

	private class_7 adjust(class_7 type) {
		if (type == class_7.DOOR_WOOD_CLOSED && canOpenDoors && canEnterOpenDoors) return class_7.field_23;
		if (type == class_7.DOOR_OPEN && !canEnterOpenDoors) return class_7.field_22;
		return type;
	}
}
