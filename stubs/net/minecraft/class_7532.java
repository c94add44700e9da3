// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): a player's face from their skin, recorded as a head.
package net.minecraft;

public final class class_7532 {
	private class_7532() {
	}

	// draw(context, skin, x, y, size)
	public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
		context.record(class_332.Kind.HEAD, String.valueOf(skin), x, y, x + size, y + size, -1);
	}
}
