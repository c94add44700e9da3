// Stand-in for Minecraft's ParticleTypes (class_2398): only the particle types this mod names, each registered in Registries.PARTICLE_TYPE.
package net.minecraft;

public final class class_2398 {
	public static final class_2400 field_11231 = simple("angry_villager");
	public static final class_2396<class_2388> field_11217 = class_2378.method_10226(class_7923.field_41180, "block", new class_2396<class_2388>(false) {
	});
	public static final class_2400 field_11205 = simple("crit");
	public static final class_2400 field_11211 = simple("happy_villager");
	public static final class_2400 field_11237 = simple("large_smoke");
	public static final class_2400 field_11251 = simple("smoke");
	public static final class_2400 field_11233 = simple("squid_ink");
	public static final class_2400 field_29644 = simple("electric_spark");

	private class_2398() {
	}

	private static class_2400 simple(String id) {
		return class_2378.method_10226(class_7923.field_41180, id, new class_2400(false));
	}
}
