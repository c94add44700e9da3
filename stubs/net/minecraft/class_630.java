// Stand-in for Minecraft's ModelPart (class_630): a transform, its boxes and its named children.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

public final class class_630 {
	// pivot x, y, z in model units (1/16 block)
	public float field_3657;
	public float field_3656;
	public float field_3655;
	// pitch, yaw, roll in radians
	public float field_3654;
	public float field_3675;
	public float field_3674;
	// xScale, yScale, zScale
	public float field_37938 = 1f;
	public float field_37939 = 1f;
	public float field_37940 = 1f;
	public boolean field_3665 = true;
	private final List<class_628> cuboids;
	private final Map<String, class_630> children;
	private class_5603 defaultTransform = class_5603.field_27701;

	public class_630(List<class_628> cuboids, Map<String, class_630> children) {
		this.cuboids = List.copyOf(cuboids);
		this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
	}

	// getChild
	public class_630 method_32086(String name) {
		class_630 child = children.get(name);
		if (child == null) throw new NoSuchElementException("Can't find part " + name);
		return child;
	}

	public List<class_628> cuboids() {
		return cuboids;
	}

	public Collection<class_630> children() {
		return children.values();
	}

	// setTransform
	public void method_32085(class_5603 t) {
		field_3657 = t.comp_2997();
		field_3656 = t.comp_2998();
		field_3655 = t.comp_2999();
		field_3654 = t.comp_3000();
		field_3675 = t.comp_3001();
		field_3674 = t.comp_3002();
		field_37938 = t.comp_3003();
		field_37939 = t.comp_3004();
		field_37940 = t.comp_3005();
	}

	// setDefaultTransform
	public void method_41918(class_5603 t) {
		defaultTransform = t;
	}

	// resetTransform
	public void method_41923() {
		method_32085(defaultTransform);
	}

	// This part and all below it, parents first.
	public List<class_630> method_62123() {
		List<class_630> all = new ArrayList<>();
		all.add(this);
		for (class_630 child : children.values()) all.addAll(child.method_62123());
		return all;
	}

	// applyTransform: move to the pivot, turn (roll, then yaw, then pitch outermost last), then scale.
	public void method_22703(class_4587 matrices) {
		matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
		if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f)
			matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
		if (field_37938 != 1f || field_37939 != 1f || field_37940 != 1f)
			matrices.method_22905(field_37938, field_37939, field_37940);
	}

	// Box of a part (cuboid): nothing reads its corners, so none are kept.
	public static final class class_628 {
		/**
		 * This body is empty: Minecraft builds the box's corners and textured faces from these
		 * values, but this stub keeps none of them, so nothing can draw the box.
		 */
		public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
				float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
		}
	}
}
