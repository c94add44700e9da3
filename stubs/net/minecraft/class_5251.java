// Stand-in for Minecraft's TextColor (class_5251): an RGB text color, named when it is a Formatting color.
package net.minecraft;

public final class class_5251 {
	private final int rgb;
	private final String name;

	private class_5251(int rgb, String name) {
		this.rgb = rgb;
		this.name = name;
	}

	/**
	 * Unlike Minecraft, a Formatting color's value gets that name here, not a hex toString.
	 */
	public static class_5251 method_27717(int rgb) {
		int value = rgb & 0xFFFFFF;
		for (class_124 f : class_124.values()) {
			if (f.method_543() && f.method_532() == value) return new class_5251(value, f.method_537());
		}
		return new class_5251(value, null);
	}

	public static class_5251 method_27718(class_124 formatting) {
		return formatting.method_543() ? new class_5251(formatting.method_532(), formatting.method_537()) : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5251 other && other.rgb == rgb;
	}

	@Override
	public int hashCode() {
		return rgb;
	}

	@Override
	public String toString() {
		return name != null ? name : String.format("#%06X", rgb);
	}
}
