// Stand-in for Minecraft's Properties (class_2741): only the members this mod calls.
package net.minecraft;

// The shared block-state properties; blocks that share one compare equal on it.
public final class class_2741 {
	public static final class_2754<class_2350> field_12481 = class_2754.method_11849("facing", class_2350.class,
			class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);
	public static final class_2746 field_12537 = class_2746.method_11825("open");
	public static final class_2746 field_12548 = class_2746.method_11825("lit");
	public static final class_2746 field_12484 = class_2746.method_11825("powered");
	public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
	public static final class_2746 field_12528 = class_2746.method_11825("occupied");
	public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
	public static final class_2754<class_2750> field_12520 = class_2754.method_11850("hinge", class_2750.class);
	public static final class_2754<class_2760> field_12518 = class_2754.method_11850("half", class_2760.class);
	public static final class_2754<class_2778> field_12535 = class_2754.method_11850("shape", class_2778.class);
	public static final class_2754<class_2742> field_12483 = class_2754.method_11850("part", class_2742.class);
	public static final class_2758 field_12538 = class_2758.method_11867("level", 0, 15);
	public static final class_2758 field_12532 = class_2758.method_11867("rotation", 0, 15);

	private class_2741() {
	}
}
