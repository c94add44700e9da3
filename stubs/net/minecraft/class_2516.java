// Stand-in for Minecraft's NbtShort (class_2516): only the members this mod calls.
package net.minecraft;

public final class class_2516 implements class_2514 {
	private final short value;

	private class_2516(short value) {
		this.value = value;
	}

	/**
	 * Makes a new object on every call, while Minecraft's NbtShort.of hands back shared cached
	 * instances for values from -128 to 1024.
	 */
	public static class_2516 method_23254(short value) {
		return new class_2516(value);
	}

	@Override
	public class_2516 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2516 other && other.value == value;
	}

	@Override
	public int hashCode() { return Short.hashCode(value); }

	@Override
	public String toString() { return value + "s"; }
}
