// Stand-in for Minecraft's ModelPartBuilder (class_5606): the boxes of one part, each with its texture offset.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
	private final List<Box> boxes = new ArrayList<>();
	private int u;
	private int v;
	private boolean mirror;

	record Box(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation, boolean mirror) {
		class_630.class_628 bake(int textureWidth, int textureHeight) {
			return new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ,
					dilation.radiusX, dilation.radiusY, dilation.radiusZ, mirror, textureWidth, textureHeight);
		}
	}

	// create
	public static class_5606 method_32108() {
		return new class_5606();
	}

	// uv
	public class_5606 method_32101(int u, int v) {
		this.u = u;
		this.v = v;
		return this;
	}

	// mirrored
	public class_5606 method_32096() {
		this.mirror = true;
		return this;
	}

	// cuboid
	public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
		return method_32098(x, y, z, sizeX, sizeY, sizeZ, class_5605.field_27715);
	}

	// cuboid with a dilation
	public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) {
		boxes.add(new Box(u, v, x, y, z, sizeX, sizeY, sizeZ, dilation, mirror));
		return this;
	}

	List<Box> boxes() {
		return boxes;
	}
}
