// Stand-in for Minecraft's KeyboardInput (class_743): reads the movement keys of the options each client tick.
package net.minecraft;

public class class_743 extends class_744 {
	private final class_315 field_3902;

	public class_743(class_315 settings) {
		this.field_3902 = settings;
	}

	// tick: the held keys become the player input; opposite keys cancel out, a diagonal is normalised.
	@Override
	public void method_3129() {
		class_315 o = field_3902;
		field_54155 = new class_10185(o.field_1894.method_1434(), o.field_1881.method_1434(), o.field_1913.method_1434(),
				o.field_1849.method_1434(), o.field_1903.method_1434(), o.field_1832.method_1434(), o.field_1867.method_1434());
		float forward = axis(field_54155.comp_3159(), field_54155.comp_3160());
		float sideways = axis(field_54155.comp_3161(), field_54155.comp_3162());
		float length = (float) Math.sqrt(forward * forward + sideways * sideways);
		field_55868 = length > 1.0F ? new class_241(sideways / length, forward / length) : new class_241(sideways, forward);
	}

	private static float axis(boolean positive, boolean negative) {
		return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
	}
}
