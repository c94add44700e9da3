// Stand-in for Minecraft's VoxelShapes (class_259): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_259 {
	private static final class_265 EMPTY = new class_265(List.of());
	private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

	private class_259() {
	}

	public static class_265 method_1073() {
		return EMPTY;
	}

	public static class_265 method_1077() {
		return FULL;
	}

	public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
		return method_1078(new class_238(minX, minY, minZ, maxX, maxY, maxZ));
	}

	public static class_265 method_1078(class_238 box) {
		if (box.method_17939() < 1.0E-7 || box.method_17940() < 1.0E-7 || box.method_17941() < 1.0E-7) return EMPTY;
		return new class_265(List.of(box));
	}

	public static class_265 method_1084(class_265 a, class_265 b) {
		if (a.method_1110()) return b;
		if (b.method_1110()) return a;
		// Concatenates the two box lists without merging or dropping overlaps, while Minecraft's
		// VoxelShapes.union combines and simplifies them into one voxel shape.
		List<class_238> all = new ArrayList<>(a.method_1090());
		all.addAll(b.method_1090());
		return new class_265(all);
	}
}
