// Stand-in for Minecraft's NbtByte (class_2481): only the members this mod calls.
package net.minecraft;

public final class class_2481 implements class_2514 {
	private final byte value;

	private class_2481(byte value) {
		this.value = value;
	}

	public static class_2481 method_23233(byte value) {
		// A new object on every call here; the game's NbtByte.of hands out one cached instance per
		// byte value.
		return new class_2481(value);
	}

	public static class_2481 method_23234(boolean value) {
		return new class_2481((byte) (value ? 1 : 0));
	}

	@Override
	public class_2481 method_10707() { return this; }

	@Override
	public Number method_10702() { return value; }

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2481 other && other.value == value;
	}

	@Override
	public int hashCode() { return Byte.hashCode(value); }

	@Override
	public String toString() { return value + "b"; }
}
