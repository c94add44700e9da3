// Stand-in for Minecraft's MathHelper (class_3532): only the members this mod calls.
package net.minecraft;

public final class class_3532 {
	private class_3532() {
	}

	public static float method_15374(float radians) {
		// The game reads sine and cosine from a lookup table, so its results differ slightly from
		// Math.sin and Math.cos used here.
		return (float) Math.sin(radians);
	}

	public static float method_15362(float radians) {
		return (float) Math.cos(radians);
	}

	public static float method_15355(float value) {
		return (float) Math.sqrt(value);
	}

	public static int method_15357(double value) {
		return (int) Math.floor(value);
	}

	public static double method_15349(double y, double x) {
		return Math.atan2(y, x);
	}

	public static int method_15340(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float method_15363(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double method_15350(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static int method_15375(float value) {
		return (int) Math.floor(value);
	}

	public static int method_15384(double value) {
		return (int) Math.ceil(value);
	}

	public static int method_15386(float value) {
		return (int) Math.ceil(value);
	}

	public static float method_15379(float value) {
		return Math.abs(value);
	}

	// stepTowards: from moves toward to by at most step.
	public static float method_15348(float from, float to, float step) {
		step = Math.abs(step);
		return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
	}

	// stepUnwrappedAngleTowards: from turns toward to, the short way, by at most step degrees.
	public static float method_15388(float from, float to, float step) {
		float d = method_15393(to - from);
		return from + method_15363(d, -Math.abs(step), Math.abs(step));
	}

	// hashCode of a position: a well-mixed long from its three coordinates.
	public static long method_15389(class_2382 pos) {
		// The game computes this hash with a different formula, so values derived from it here
		// will not match the game's.
		long h = pos.method_10263() * 0x9E3779B97F4A7C15L;
		h ^= pos.method_10264() * 0xC2B2AE3D27D4EB4FL;
		h ^= pos.method_10260() * 0x165667B19E3779F9L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		return h ^ (h >>> 32);
	}

	// lerpAngleDegrees: the short way round from start to end.
	public static float method_17821(float delta, float start, float end) {
		return start + delta * method_15393(end - start);
	}

	public static float method_16439(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double method_16436(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	// Into [-180, 180).
	public static float method_15393(float degrees) {
		float d = degrees % 360f;
		if (d >= 180f) d -= 360f;
		if (d < -180f) d += 360f;
		return d;
	}
}
