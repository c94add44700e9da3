// Stand-in for Minecraft's VoxelShape (class_265): only the members this mod calls.
package net.minecraft;

import java.util.List;

// A shape as a list of boxes in the block's own coordinates (0..1); made through class_259.
public class class_265 {
	private final List<class_238> boxes;

	class_265(List<class_238> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	public boolean method_1110() {
		return boxes.isEmpty();
	}

	/**
	 * Gives back the boxes exactly as they were passed in. Minecraft builds this list from the
	 * shape's voxel grid, so boxes that touch may come back merged.
	 */
	public List<class_238> method_1090() {
		return boxes;
	}

	public class_238 method_1107() {
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
		class_238 all = boxes.getFirst();
		for (class_238 b : boxes) all = all.method_991(b);
		return all;
	}

	public double method_1105(class_2350.class_2351 axis) {
		double max = Double.NEGATIVE_INFINITY;
		for (class_238 b : boxes) max = Math.max(max, b.method_990(axis));
		return max;
	}

	// Where the segment start..end meets this shape placed at pos; null when it does not.
	public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
		if (boxes.isEmpty()) return null;
		class_243 d = end.method_1020(start);
		if (d.method_1027() < 1.0E-7) return null;
		class_243 nudged = start.method_1019(d.method_1021(0.001));
		for (class_238 b : boxes) {
			if (b.method_996(pos).method_1006(nudged)) {
				return new class_3965(nudged, class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350).method_10153(), pos, true);
			}
		}
		return class_238.method_1010(boxes, start, end, pos);
	}

	@Override
	public String toString() {
		return "VoxelShape" + boxes;
	}
}
