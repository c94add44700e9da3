// Stand-in for Minecraft's EntityAttribute (class_1320): a default value and the bounds a value is kept in.
package net.minecraft;

public class class_1320 {
	private final String translationKey;
	private final double min;
	private final double max;

	public class_1320(String translationKey, double fallback, double min, double max) {
		// The default is range-checked but not stored, unlike Minecraft, which returns it as the
		// default.
		if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
		if (fallback < min || fallback > max) throw new IllegalArgumentException("Default value cannot be out of range!");
		this.translationKey = translationKey;
		this.min = min;
		this.max = max;
	}

	// clamp
	public double method_6165(double value) {
		return Double.isNaN(value) ? min : class_3532.method_15350(value, min, max);
	}

	@Override
	public String toString() {
		return translationKey;
	}
}
