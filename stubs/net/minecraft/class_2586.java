// Stand-in for Minecraft's BlockEntity (class_2586): only the members this mod calls.
package net.minecraft;

// Extra data kept beside one block of a level.
public abstract class class_2586 {
	private final class_2591<?> type;
	protected final class_2338 field_11867;
	private class_2680 cachedState;
	protected class_1937 field_11863;
	private boolean dirty;

	public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
		this.type = type;
		this.field_11867 = pos.method_10062();
		this.cachedState = state;
	}

	public class_2591<?> method_11017() {
		return type;
	}

	public void method_31664(class_2680 state) {
		this.cachedState = state;
	}

	public void method_31662(class_1937 world) {
		this.field_11863 = world;
	}

	public void method_5431() {
		// Only sets a flag, while Minecraft's BlockEntity.markDirty also marks the world's chunk
		// dirty and updates comparators when a world is set.
		dirty = true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + class_7923.field_41181.method_10221(type) + " at " + field_11867.method_23854() + "}";
	}
}
