// Stand-in for Minecraft's Vec3i (class_2382): only the members this mod calls.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
	private int x;
	private int y;
	private int z;

	public class_2382(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_10263() {
		return x;
	}

	public int method_10264() {
		return y;
	}

	public int method_10260() {
		return z;
	}

	protected class_2382 method_20787(int x) {
		this.x = x;
		return this;
	}

	protected class_2382 method_10099(int y) {
		this.y = y;
		return this;
	}

	protected class_2382 method_20788(int z) {
		this.z = z;
		return this;
	}

	public double method_10262(class_2382 v) {
		double dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public String method_23854() {
		return x + ", " + y + ", " + z;
	}

	@Override
	public int compareTo(class_2382 o) {
		if (y != o.y) return Integer.compare(y, o.y);
		if (z != o.z) return Integer.compare(z, o.z);
		return Integer.compare(x, o.x);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return (y + z * 31) * 31 + x;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
