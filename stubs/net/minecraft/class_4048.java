// Stand-in for Minecraft's EntityDimensions (class_4048): an entity's width, height and eye height.
package net.minecraft;

public record class_4048(float width, float height, float eyeHeight, boolean fixed) {
	// changing: the eye at 85% of the height, as Minecraft's default.
	public static class_4048 method_18385(float width, float height) {
		return new class_4048(width, height, height * 0.85F, false);
	}

	public static class_4048 method_18384(float width, float height) {
		return new class_4048(width, height, height * 0.85F, true);
	}

	public class_4048 method_18383(float ratio) {
		return fixed || ratio == 1.0F ? this : new class_4048(width * ratio, height * ratio, eyeHeight * ratio, false);
	}
}
