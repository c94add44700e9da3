// Stand-in for Minecraft's ModelTransform (class_5603): a part's pivot, rotation and scale.
package net.minecraft;

public record class_5603(float comp_2997, float comp_2998, float comp_2999, float comp_3000, float comp_3001, float comp_3002,
		float comp_3003, float comp_3004, float comp_3005) {
	// NONE
	public static final class_5603 field_27701 = method_32090(0f, 0f, 0f);

	// origin: a pivot only
	public static class_5603 method_32090(float x, float y, float z) {
		return method_32091(x, y, z, 0f, 0f, 0f);
	}

	// of: a pivot and a rotation
	public static class_5603 method_32091(float x, float y, float z, float pitch, float yaw, float roll) {
		return new class_5603(x, y, z, pitch, yaw, roll, 1f, 1f, 1f);
	}
}
