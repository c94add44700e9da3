// Stand-in for Minecraft's Vec3d (class_243): only the members this mod calls.
package net.minecraft;

public class class_243 implements class_2374 {
	public static final class_243 field_1353 = new class_243(0, 0, 0);

	public final double field_1352;
	public final double field_1351;
	public final double field_1350;

	public class_243(double x, double y, double z) {
		this.field_1352 = x;
		this.field_1351 = y;
		this.field_1350 = z;
	}

	public class_243(org.joml.Vector3fc v) {
		this(v.x(), v.y(), v.z());
	}

	public static class_243 method_24954(class_2382 v) {
		return new class_243(v.method_10263(), v.method_10264(), v.method_10260());
	}

	public static class_243 method_24953(class_2382 v) {
		return new class_243(v.method_10263() + 0.5, v.method_10264() + 0.5, v.method_10260() + 0.5);
	}

	public static class_243 method_24955(class_2382 v) {
		return new class_243(v.method_10263() + 0.5, v.method_10264(), v.method_10260() + 0.5);
	}

	@Override
	public double method_10216() {
		return field_1352;
	}

	@Override
	public double method_10214() {
		return field_1351;
	}

	@Override
	public double method_10215() {
		return field_1350;
	}

	public class_243 method_1019(class_243 v) {
		return method_1031(v.field_1352, v.field_1351, v.field_1350);
	}

	public class_243 method_1031(double x, double y, double z) {
		return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
	}

	public class_243 method_1020(class_243 v) {
		return method_1023(v.field_1352, v.field_1351, v.field_1350);
	}

	public class_243 method_1023(double x, double y, double z) {
		return method_1031(-x, -y, -z);
	}

	public class_243 method_1021(double k) {
		return method_18805(k, k, k);
	}

	public class_243 method_18805(double x, double y, double z) {
		return new class_243(field_1352 * x, field_1351 * y, field_1350 * z);
	}

	public double method_1026(class_243 v) {
		return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350;
	}

	public double method_1027() {
		return method_1026(this);
	}

	public double method_1033() {
		return Math.sqrt(method_1027());
	}

	public double method_37268() {
		return field_1352 * field_1352 + field_1350 * field_1350;
	}

	public class_243 method_1029() {
		double len = method_1033();
		return len < 1.0E-5 ? field_1353 : new class_243(field_1352 / len, field_1351 / len, field_1350 / len);
	}

	// crossProduct
	public class_243 method_1036(class_243 v) {
		return new class_243(field_1351 * v.field_1350 - field_1350 * v.field_1351,
				field_1350 * v.field_1352 - field_1352 * v.field_1350,
				field_1352 * v.field_1351 - field_1351 * v.field_1352);
	}

	// lerp: delta 0 gives this, 1 gives to.
	public class_243 method_35590(class_243 to, double delta) {
		return new class_243(class_3532.method_16436(delta, field_1352, to.field_1352),
				class_3532.method_16436(delta, field_1351, to.field_1351),
				class_3532.method_16436(delta, field_1350, to.field_1350));
	}

	public double method_1028(double x, double y, double z) {
		double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
		return dx * dx + dy * dy + dz * dz;
	}

	public double method_1025(class_243 v) {
		return method_1028(v.field_1352, v.field_1351, v.field_1350);
	}

	public double method_1022(class_243 v) {
		return Math.sqrt(method_1025(v));
	}

	// Unit look vector for a pitch and yaw in degrees (yaw 0 faces +Z, pitch 90 faces down).
	public static class_243 method_1030(float pitch, float yaw) {
		// Exact Math.sin and Math.cos on doubles here; the game builds this vector in float with
		// MathHelper's table-based sine, so results can differ in the last digits.
		double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
		double h = Math.cos(p);
		return new class_243(-Math.sin(y) * h, -Math.sin(p), Math.cos(y) * h);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
				&& Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(field_1352, field_1351, field_1350);
	}

	@Override
	public String toString() {
		return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
	}
}
