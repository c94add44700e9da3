// Stand-in for Minecraft's NbtLong (class_2503): only the members this mod calls.
package net.minecraft;

public final class class_2503 implements class_2514 {
	private final long value;

	private class_2503(long value) {
		this.value = value;
	}

	/**
	 * Makes a new object on every call, while Minecraft's NbtLong.of hands back shared cached
	 * instances for values from -128 to 1024.
	 */
	public static class_2503 method_23251(long value) {
		return new class_2503(value);
	}

	@Override
	public class_2503 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2503 other && other.value == value;
	}

	@Override
	public int hashCode() { return Long.hashCode(value); }

	@Override
	public String toString() { return value + "L"; }
}
