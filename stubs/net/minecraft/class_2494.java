// Stand-in for Minecraft's NbtFloat (class_2494): only the members this mod calls.
package net.minecraft;

public final class class_2494 implements class_2514 {
	private final float value;

	private class_2494(float value) {
		this.value = value;
	}

	public static class_2494 method_23244(float value) {
		return new class_2494(value);
	}

	@Override
	public class_2494 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2494 other && Float.compare(other.value, value) == 0;
	}

	@Override
	public int hashCode() { return Float.hashCode(value); }

	@Override
	public String toString() { return value + "f"; }
}
