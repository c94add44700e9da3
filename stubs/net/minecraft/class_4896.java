// Stand-in for Minecraft's ArmPosing (class_4896): arm poses shared by biped models.
package net.minecraft;

public final class class_4896 {
	private class_4896() {
	}

	// meleeAttack: the main arm is raised and brought down through the swing, the other arm follows a little;
	// both drift slowly with the age.
	public static void method_29351(class_630 rightArm, class_630 leftArm, class_1306 mainArm, float swingProgress, float age) {
		class_630 main = mainArm == class_1306.field_6183 ? rightArm : leftArm;
		class_630 other = main == rightArm ? leftArm : rightArm;
		float side = main == rightArm ? 1f : -1f;
		// 0 at rest and at the end of the swing, 1 in the middle of it.
		float arc = class_3532.method_15374(swingProgress * (float) Math.PI);
		// Rises fast, then drops: the square makes the start quick.
		float rise = class_3532.method_15374((1f - (1f - swingProgress) * (1f - swingProgress)) * (float) Math.PI);
		main.field_3654 = -1.2f - 0.8f * rise + 0.4f * arc;
		main.field_3675 = side * (0.15f - 0.3f * arc);
		other.field_3654 = -0.3f * arc;
		other.field_3675 = -side * 0.1f * arc;
		float drift = class_3532.method_15374(age * 0.067f) * 0.05f;
		// Roll is added to the part's current value here, whereas Minecraft first sets both arms'
		// roll to zero.
		main.field_3674 += side * (0.05f + drift);
		other.field_3674 -= side * (0.05f + drift);
	}
}
