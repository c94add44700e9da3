// Stand-in for Minecraft's BlockEntity (class_2586): only the members this mod calls.
package net.minecraft;

// Extra data kept beside one block of a level.
public abstract class class_2586 {
	private final class_2591<?> type;
	protected final class_2338 field_11867;
	private class_2680 cachedState;
	protected class_1937 field_11863;
	protected boolean field_11865;
	private boolean dirty;

	public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
		this.type = type;
		this.field_11867 = pos.method_10062();
		this.cachedState = state;
	}

	public class_2591<?> method_11017() {
		return type;
	}

	public class_2338 method_11016() {
		return field_11867;
	}

	public class_2680 method_11010() {
		return cachedState;
	}

	public void method_31664(class_2680 state) {
		this.cachedState = state;
	}

	public class_1937 method_10997() {
		return field_11863;
	}

	public void method_31662(class_1937 world) {
		this.field_11863 = world;
	}

	public boolean method_11002() {
		return field_11863 != null;
	}

	public void method_5431() {
		dirty = true;
	}

	public boolean method_11015() {
		return field_11865;
	}

	public void method_11012() {
		field_11865 = true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + class_7923.field_41181.method_10221(type) + " at " + field_11867.method_23854() + "}";
	}
}
