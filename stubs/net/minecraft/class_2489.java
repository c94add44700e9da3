// Stand-in for Minecraft's NbtDouble (class_2489): only the members this mod calls.
package net.minecraft;

public final class class_2489 implements class_2514 {
	private final double value;

	private class_2489(double value) {
		this.value = value;
	}

	public static class_2489 method_23241(double value) {
		return new class_2489(value);
	}

	@Override
	public class_2489 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2489 other && Double.compare(other.value, value) == 0;
	}

	@Override
	public int hashCode() { return Double.hashCode(value); }

	@Override
	public String toString() { return value + "d"; }
}
