// Stand-in for Minecraft's RotationAxis (class_7833): a rotation about one axis, in radians or degrees.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
	// POSITIVE_X, POSITIVE_Y, POSITIVE_Z
	class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);
	class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);
	class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad);

	Quaternionf rotation(float rad);

	default Quaternionf rotationDegrees(float deg) {
		return rotation(deg * ((float) Math.PI / 180f));
	}
}
