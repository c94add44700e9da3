// Stand-in for Minecraft's PathNode (class_9): one cell of a path.
package net.minecraft;

public class class_9 {
	public final int field_40;
	public final int field_39;
	public final int field_38;
	public class_7 field_43 = class_7.field_22;
	public float field_42;
	public class_9 field_35;

	public class_9(int x, int y, int z) {
		this.field_40 = x;
		this.field_39 = y;
		this.field_38 = z;
	}

	public class_2338 method_22879() {
		return new class_2338(field_40, field_39, field_38);
	}

	// getPos: the cell's bottom centre
	public class_243 method_35496() {
		return new class_243(field_40 + 0.5, field_39, field_38 + 0.5);
	}

	public float method_31(class_9 other) {
		float dx = other.field_40 - field_40, dy = other.field_39 - field_39, dz = other.field_38 - field_38;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public float method_21653(class_2338 pos) {
		float dx = pos.method_10263() - field_40, dy = pos.method_10264() - field_39, dz = pos.method_10260() - field_38;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public float method_21654(class_2338 pos) {
		return Math.abs(pos.method_10263() - field_40) + Math.abs(pos.method_10264() - field_39)
				+ Math.abs(pos.method_10260() - field_38);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_9 n && n.field_40 == field_40 && n.field_39 == field_39 && n.field_38 == field_38;
	}

	@Override
	public int hashCode() {
		// These hash values differ from Minecraft, which packs the coordinates into one int, but
		// equality is the same.
		return java.util.Objects.hash(field_40, field_39, field_38);
	}

	@Override
	public String toString() {
		return "Node{x=" + field_40 + ", y=" + field_39 + ", z=" + field_38 + "}";
	}
}
