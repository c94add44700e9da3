// Stand-in for Minecraft's MapDecorationTypes (class_21): only the marker types this mod draws.
package net.minecraft;

public final class class_21 {
	public static final class_6880<class_9428> field_91 = of("player", false, true);
	public static final class_6880<class_9428> field_83 = of("blue_marker", false, true);
	public static final class_6880<class_9428> field_96 = of("banner_white", true, true);
	public static final class_6880<class_9428> field_92 = of("banner_orange", true, true);
	public static final class_6880<class_9428> field_94 = of("banner_lime", true, true);

	private static class_6880<class_9428> of(String asset, boolean showOnItemFrame, boolean trackCount) {
		// Each type is wrapped as a direct entry and never registered; Minecraft registers every
		// decoration type in its registry.
		return class_6880.method_40223(new class_9428(class_2960.method_60655("minecraft", asset), showOnItemFrame, -1, false, trackCount));
	}

	private class_21() {
	}
}
