// Stand-in for Minecraft's Block (class_2248): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class class_2248 extends class_4970 {
	// Raw ids of every state of every block, in creation order.
	private static final List<class_2680> STATE_IDS = new ArrayList<>();

	protected final class_2689<class_2248, class_2680> field_10647;
	private class_2680 field_10646;

	public class_2248(class_4970.class_2251 settings) {
		super(settings);
		class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
		method_9515(builder);
		this.field_10647 = builder.method_11668(class_2680::new);
		method_9590(field_10647.method_11664());
		synchronized (STATE_IDS) {
			// States get raw ids as each block is built, so construction order sets them and
			// blocks that are never registered get ids too; Minecraft fills this list from the
			// block registry once registration is done.
			STATE_IDS.addAll(field_10647.method_11662());
		}
	}

	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
	}

	protected final void method_9590(class_2680 state) {
		this.field_10646 = state;
	}

	public final class_2680 method_9564() {
		return field_10646;
	}

	public class_2689<class_2248, class_2680> method_9595() {
		return field_10647;
	}

	public static int method_9507(class_2680 state) {
		if (state == null) return 0;
		synchronized (STATE_IDS) {
			int id = STATE_IDS.indexOf(state);
			return Math.max(id, 0);
		}
	}

	// Exactly the unit cube: nothing sticks out and the boxes fill it.
	public static boolean method_9614(class_265 shape) {
		List<class_238> boxes = shape.method_1090();
		if (boxes.isEmpty()) return false;
		double eps = 1.0E-7;
		for (class_238 b : boxes) {
			if (b.field_1323 < -eps || b.field_1322 < -eps || b.field_1321 < -eps
					|| b.field_1320 > 1 + eps || b.field_1325 > 1 + eps || b.field_1324 > 1 + eps) return false;
		}
		return covered3(boxes) > 1 - 1.0E-6;
	}

	// The shape's face on that side fills the whole 1x1 square.
	public static boolean method_9501(class_265 shape, class_2350 side) {
		double eps = 1.0E-7;
		List<double[]> rects = new ArrayList<>();
		for (class_238 b : shape.method_1090()) {
			boolean touches = switch (side) {
				case field_11033 -> b.field_1322 <= eps;
				case field_11036 -> b.field_1325 >= 1 - eps;
				case field_11043 -> b.field_1321 <= eps;
				case field_11035 -> b.field_1324 >= 1 - eps;
				case field_11039 -> b.field_1323 <= eps;
				case field_11034 -> b.field_1320 >= 1 - eps;
			};
			if (!touches) continue;
			rects.add(switch (side.method_10166()) {
				case field_11052 -> new double[]{b.field_1323, b.field_1321, b.field_1320, b.field_1324};
				case field_11051 -> new double[]{b.field_1323, b.field_1322, b.field_1320, b.field_1325};
				case field_11048 -> new double[]{b.field_1321, b.field_1322, b.field_1324, b.field_1325};
			});
		}
		return covered2(rects) > 1 - 1.0E-6;
	}

	// Area of the union of rectangles {minU, minV, maxU, maxV}, clipped to the unit square.
	private static double covered2(List<double[]> rects) {
		TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0)), vs = new TreeSet<>(List.of(0.0, 1.0));
		for (double[] r : rects) {
			us.add(clamp(r[0])); us.add(clamp(r[2]));
			vs.add(clamp(r[1])); vs.add(clamp(r[3]));
		}
		Double[] u = us.toArray(new Double[0]), v = vs.toArray(new Double[0]);
		double area = 0;
		for (int i = 0; i + 1 < u.length; i++) for (int j = 0; j + 1 < v.length; j++) {
			double cu = (u[i] + u[i + 1]) / 2, cv = (v[j] + v[j + 1]) / 2;
			for (double[] r : rects) {
				if (cu > r[0] && cu < r[2] && cv > r[1] && cv < r[3]) {
					area += (u[i + 1] - u[i]) * (v[j + 1] - v[j]);
					break;
				}
			}
		}
		return area;
	}

	// Volume of the union of the boxes, clipped to the unit cube.
	private static double covered3(List<class_238> boxes) {
		TreeSet<Double> xs = new TreeSet<>(List.of(0.0, 1.0)), ys = new TreeSet<>(List.of(0.0, 1.0)), zs = new TreeSet<>(List.of(0.0, 1.0));
		for (class_238 b : boxes) {
			xs.add(clamp(b.field_1323)); xs.add(clamp(b.field_1320));
			ys.add(clamp(b.field_1322)); ys.add(clamp(b.field_1325));
			zs.add(clamp(b.field_1321)); zs.add(clamp(b.field_1324));
		}
		Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
		double volume = 0;
		for (int i = 0; i + 1 < x.length; i++) for (int j = 0; j + 1 < y.length; j++) for (int k = 0; k + 1 < z.length; k++) {
			double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
			for (class_238 b : boxes) {
				if (cx > b.field_1323 && cx < b.field_1320 && cy > b.field_1322 && cy < b.field_1325 && cz > b.field_1321 && cz < b.field_1324) {
					volume += (x[i + 1] - x[i]) * (y[j + 1] - y[j]) * (z[k + 1] - z[k]);
					break;
				}
			}
		}
		return volume;
	}

	private static double clamp(double d) {
		return Math.max(0, Math.min(1, d));
	}

	// A box given in sixteenths of a block.
	public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return class_259.method_1081(minX / 16, minY / 16, minZ / 16, maxX / 16, maxY / 16, maxZ / 16);
	}

	@Override
	public String toString() {
		return "Block{" + class_7923.field_41175.method_10221(this) + "}";
	}
}
