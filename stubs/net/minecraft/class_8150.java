// Stand-in for Minecraft's InteractionEntity (class_8150): an invisible box players can use or hit.
package net.minecraft;

public class class_8150 extends class_1297 {
	private float width = 1.0F;
	private float height = 1.0F;
	private boolean response;

	public class_8150(class_1299<? extends class_8150> type, class_1937 world) {
		super(type, world);
		method_5875(true);
		method_18382();
	}

	@Override
	public class_4048 method_18377(class_4050 pose) {
		return class_4048.method_18385(width, height);
	}

	// canHit: a look or a click can pick the box (what it is there for).
	@Override
	public boolean method_5863() {
		return true;
	}

	public void method_49109(float width) {
		this.width = width;
		method_18382();
	}

	public void method_49113(float height) {
		this.height = height;
		method_18382();
	}

	public float method_49116() {
		return width;
	}

	public float method_49117() {
		return height;
	}

	/**
	 * This value is stored but never read here, while Minecraft uses it to choose the player's
	 * interaction result.
	 */
	public void method_49108(boolean response) {
		this.response = response;
	}
}
