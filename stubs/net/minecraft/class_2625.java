// Stand-in for Minecraft's SignBlockEntity (class_2625): only the members this mod calls.
package net.minecraft;

// A sign's two sides of text and whether it is waxed.
public class class_2625 extends class_2586 {
	/**
	 * Sign text starts as a plain new text object here; Minecraft gives each side a text built for
	 * a sign, so the starting values may differ.
	 */
	private class_8242 field_43295 = new class_8242();
	private class_8242 field_43296 = new class_8242();
	private boolean field_43297;

	public class_2625(class_2338 pos, class_2680 state) {
		super(class_2591.field_11911, pos, state);
	}

	public boolean method_49840(class_8242 text, boolean front) {
		class_8242 old = front ? field_43295 : field_43296;
		if (text.equals(old)) return false;
		if (front) field_43295 = text;
		else field_43296 = text;
		// Only marks the sign dirty; Minecraft's sign also tells the world's listeners about the
		// change, which sends the new text to clients.
		method_5431();
		return true;
	}

	public class_8242 method_49853() {
		return field_43295;
	}

	public class_8242 method_49854() {
		return field_43296;
	}

	public boolean method_49849(boolean waxed) {
		if (field_43297 == waxed) return false;
		field_43297 = waxed;
		method_5431();
		return true;
	}

	public boolean method_49855() {
		return field_43297;
	}
}
