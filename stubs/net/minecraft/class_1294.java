// Stand-in for Minecraft's StatusEffects (class_1294): only the members this mod calls.
package net.minecraft;

public class class_1294 {
	public static final class_6880<class_1291> field_5904 = register("speed", new class_1291("speed", 0x33EBFF)
			.method_5566(class_5134.field_23719, class_2960.method_60655("minecraft", "effect.speed"), 0.2,
					class_1322.class_1323.field_6331));
	public static final class_6880<class_1291> field_5909 = register("slowness", new class_1291("slowness", 0x8BAFE0)
			.method_5566(class_5134.field_23719, class_2960.method_60655("minecraft", "effect.slowness"), -0.15,
					class_1322.class_1323.field_6331));
	public static final class_6880<class_1291> field_5916 = register("nausea", new class_1291("nausea", 0x551D4A));
	public static final class_6880<class_1291> field_5918 = register("fire_resistance", new class_1291("fire_resistance", 0xFF9900));
	public static final class_6880<class_1291> field_5905 = register("invisibility", new class_1291("invisibility", 0xF6F6F6));
	public static final class_6880<class_1291> field_5919 = register("blindness", new class_1291("blindness", 0x1F1F23));
	public static final class_6880<class_1291> field_5925 = register("night_vision", new class_1291("night_vision", 0xC2FF66));
	public static final class_6880<class_1291> field_5926 = register("luck", new class_1291("luck", 0x59C106));

	private static class_6880<class_1291> register(String id, class_1291 effect) {
		return class_2378.method_47985(class_7923.field_41174, class_2960.method_60655("minecraft", id), effect);
	}
}
