// Stand-in for Minecraft's ColorHelper (class_9848): ARGB colours packed into an int.
package net.minecraft;

public final class class_9848 {
	private class_9848() {
	}

	public static int method_61320(int argb) {
		return argb >>> 24;
	}

	public static int method_61327(int argb) {
		return argb >> 16 & 0xFF;
	}

	public static int method_61329(int argb) {
		return argb >> 8 & 0xFF;
	}

	public static int method_61331(int argb) {
		return argb & 0xFF;
	}

	public static int method_61324(int alpha, int red, int green, int blue) {
		return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
	}

	// withAlpha: the rgb of color under a new alpha.
	public static int method_61330(int alpha, int color) {
		return (alpha & 0xFF) << 24 | color & 0xFFFFFF;
	}

	// fromFloats: each channel 0..1.
	public static int method_61318(float alpha, float red, float green, float blue) {
		return method_61324(channel(alpha), channel(red), channel(green), channel(blue));
	}

	// lerp: each channel from start to end.
	public static int method_61319(float delta, int start, int end) {
		return method_61324(lerp(delta, method_61320(start), method_61320(end)), lerp(delta, method_61327(start), method_61327(end)),
				lerp(delta, method_61329(start), method_61329(end)), lerp(delta, method_61331(start), method_61331(end)));
	}

	private static int channel(float f) {
		return (int) Math.floor(Math.clamp(f, 0f, 1f) * 255f);
	}

	private static int lerp(float delta, int a, int b) {
		return a + (int) Math.floor(delta * (b - a));
	}
}
