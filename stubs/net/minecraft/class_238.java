// Stand-in for Minecraft's Box (class_238): only the members this mod calls.
package net.minecraft;

import java.util.Optional;

public class class_238 {
	public final double field_1323;
	public final double field_1322;
	public final double field_1321;
	public final double field_1320;
	public final double field_1325;
	public final double field_1324;

	public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.field_1323 = Math.min(x1, x2);
		this.field_1322 = Math.min(y1, y2);
		this.field_1321 = Math.min(z1, z2);
		this.field_1320 = Math.max(x1, x2);
		this.field_1325 = Math.max(y1, y2);
		this.field_1324 = Math.max(z1, z2);
	}

	public class_238(class_2338 pos) {
		this(pos.method_10263(), pos.method_10264(), pos.method_10260(),
				pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
	}

	public class_238(class_243 a, class_243 b) {
		this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
	}

	public double method_17939() {
		return field_1320 - field_1323;
	}

	public double method_17940() {
		return field_1325 - field_1322;
	}

	public double method_17941() {
		return field_1324 - field_1321;
	}

	public double method_990(class_2350.class_2351 axis) {
		return axis.method_10173(field_1320, field_1325, field_1324);
	}

	public class_243 method_1005() {
		return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
	}

	public class_238 method_989(double x, double y, double z) {
		return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
	}

	public class_238 method_996(class_2338 pos) {
		return method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
	}

	public class_238 method_1009(double x, double y, double z) {
		return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
	}

	public class_238 method_1014(double d) {
		return method_1009(d, d, d);
	}

	// Grows the box toward the sign of each component only.
	public class_238 method_1012(double x, double y, double z) {
		return new class_238(field_1323 + Math.min(x, 0), field_1322 + Math.min(y, 0), field_1321 + Math.min(z, 0),
				field_1320 + Math.max(x, 0), field_1325 + Math.max(y, 0), field_1324 + Math.max(z, 0));
	}

	// stretch by a vector: the side the vector points to moves out.
	public class_238 method_18804(class_243 v) {
		return method_1012(v.field_1352, v.field_1351, v.field_1350);
	}

	public class_238 method_991(class_238 b) {
		return new class_238(Math.min(field_1323, b.field_1323), Math.min(field_1322, b.field_1322), Math.min(field_1321, b.field_1321),
				Math.max(field_1320, b.field_1320), Math.max(field_1325, b.field_1325), Math.max(field_1324, b.field_1324));
	}

	public boolean method_1003(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return field_1323 < maxX && field_1320 > minX && field_1322 < maxY && field_1325 > minY
				&& field_1321 < maxZ && field_1324 > minZ;
	}

	public boolean method_994(class_238 b) {
		return method_1003(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
	}

	// Minimum inclusive, maximum exclusive.
	public boolean method_1008(double x, double y, double z) {
		return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
	}

	public boolean method_1006(class_243 v) {
		return method_1008(v.field_1352, v.field_1351, v.field_1350);
	}

	// Where the segment from..to first enters this box; empty when it misses or starts inside.
	public Optional<class_243> method_992(class_243 from, class_243 to) {
		double[] t = {1.0};
		return enter(from, to, t) == null ? Optional.empty() : Optional.of(at(from, to, t[0]));
	}

	// The nearest entry of the segment into any of the boxes (moved to pos), or null.
	public static class_3965 method_1010(Iterable<class_238> boxes, class_243 from, class_243 to, class_2338 pos) {
		double[] t = {1.0};
		class_2350 side = null;
		for (class_238 b : boxes) {
			class_2350 s = b.method_996(pos).enter(from, to, t);
			if (s != null) side = s;
		}
		return side == null ? null : new class_3965(at(from, to, t[0]), side, pos, false);
	}

	private static class_243 at(class_243 from, class_243 to, double t) {
		return from.method_1019(to.method_1020(from).method_1021(t));
	}

	// Slab test: the face through which the segment enters, if it does so before best[0] (then stored there).
	private class_2350 enter(class_243 from, class_243 to, double[] best) {
		double[] o = {from.field_1352, from.field_1351, from.field_1350};
		double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
		double[] lo = {field_1323, field_1322, field_1321};
		double[] hi = {field_1320, field_1325, field_1324};
		double tIn = Double.NEGATIVE_INFINITY, tOut = Double.POSITIVE_INFINITY;
		int axis = -1;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-7) {
				if (o[i] < lo[i] || o[i] > hi[i]) return null;
				continue;
			}
			double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
			double near = Math.min(a, b), far = Math.max(a, b);
			if (near > tIn) {
				tIn = near;
				axis = i;
			}
			tOut = Math.min(tOut, far);
		}
		// A hit at exactly t = 0, with the segment starting on a face, counts here; the game's Box
		// raycast takes only 0 < t and allows 1.0E-7 of slack on the other two axes, which this
		// slab test lacks.
		if (axis < 0 || tIn > tOut || tIn < 0 || tIn >= best[0]) return null;
		best[0] = tIn;
		boolean positive = d[axis] > 0;
		return switch (axis) {
			case 0 -> positive ? class_2350.field_11039 : class_2350.field_11034;
			case 1 -> positive ? class_2350.field_11033 : class_2350.field_11036;
			default -> positive ? class_2350.field_11043 : class_2350.field_11035;
		};
	}

	@Override
	public boolean equals(Object o) {
		// Bounds are compared with == here, so 0.0 equals -0.0 and a NaN bound never matches; the
		// game's Box compares each bound with Double.compare.
		return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
				&& b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324);
	}

	@Override
	public String toString() {
		return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
	}
}
