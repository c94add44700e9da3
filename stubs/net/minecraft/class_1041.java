// Stand-in for Minecraft's Window (class_1041): the framebuffer size and the GUI scale that gives the scaled size.
package net.minecraft;

public class class_1041 {
	private final int framebufferWidth;
	private final int framebufferHeight;
	private int scaleFactor;

	public class_1041(int framebufferWidth, int framebufferHeight) {
		this.framebufferWidth = framebufferWidth;
		this.framebufferHeight = framebufferHeight;
		this.scaleFactor = method_4476(0);
	}

	// calculateScaleFactor: the largest scale (at most guiScale, 0 = any) that keeps the GUI 320x240 or more.
	public int method_4476(int guiScale) {
		int scale = 1;
		while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
				&& framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
			scale++;
		}
		return scale;
	}

	// setScaleFactor
	public void method_15997(int scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public int method_4489() {
		return framebufferWidth;
	}

	public int method_4506() {
		return framebufferHeight;
	}

	// getScaledWidth / getScaledHeight: the GUI size, rounded up.
	public int method_4486() {
		return (framebufferWidth + scaleFactor - 1) / scaleFactor;
	}

	public int method_4502() {
		return (framebufferHeight + scaleFactor - 1) / scaleFactor;
	}

	public int method_4495() {
		return scaleFactor;
	}
}
