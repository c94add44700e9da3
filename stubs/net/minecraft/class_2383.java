// Stand-in for Minecraft's HorizontalFacingBlock (class_2383): only the members this mod calls.
package net.minecraft;

public abstract class class_2383 extends class_2248 {
	public static final class_2754<class_2350> field_11177 = class_2741.field_12481;

	protected class_2383(class_4970.class_2251 settings) {
		super(settings);
	}

	// A board of the given thickness (in sixteenths) lying against one horizontal side, minY..maxY high.
	static class_265 sideBoard(class_2350 side, double thickness, double minY, double maxY) {
		return switch (side) {
			case field_11043 -> method_9541(0, minY, 0, 16, maxY, thickness);
			case field_11035 -> method_9541(0, minY, 16 - thickness, 16, maxY, 16);
			case field_11039 -> method_9541(0, minY, 0, thickness, maxY, 16);
			case field_11034 -> method_9541(16 - thickness, minY, 0, 16, maxY, 16);
			default -> throw new IllegalArgumentException("Not a horizontal side: " + side);
		};
	}
}
