// Stand-in for Minecraft's Element (class_364): takes mouse and key input, can hold focus.
package net.minecraft;

public interface class_364 {
	default boolean method_25402(class_11909 click, boolean doubled) {
		return false;
	}

	default boolean method_25406(class_11909 click) {
		return false;
	}

	default boolean method_25404(class_11908 input) {
		return false;
	}

	default boolean method_25405(double mouseX, double mouseY) {
		return false;
	}

	void method_25365(boolean focused);
}
