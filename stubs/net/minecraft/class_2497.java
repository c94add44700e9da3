// Stand-in for Minecraft's NbtInt (class_2497): only the members this mod calls.
package net.minecraft;

public final class class_2497 implements class_2514 {
	private final int value;

	private class_2497(int value) {
		this.value = value;
	}

	/**
	 * Makes a new object on every call, while Minecraft's NbtInt.of hands back shared cached
	 * instances for values from -128 to 1024.
	 */
	public static class_2497 method_23247(int value) {
		return new class_2497(value);
	}

	@Override
	public class_2497 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2497 other && other.value == value;
	}

	@Override
	public int hashCode() { return Integer.hashCode(value); }

	@Override
	public String toString() { return value + ""; }
}
