// Stand-in for Minecraft's RegistryKeys (class_7924): only the members this mod and the stand-ins call.
package net.minecraft;

public final class class_7924 {
	// BLOCK
	public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
	// ITEM
	public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
	// FLUID
	public static final class_5321<class_2378<class_3611>> field_41270 = key("fluid");
	// WORLD (dimension keys)
	public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");

	private class_7924() {
	}

	private static <T> class_5321<class_2378<T>> key(String id) {
		return class_5321.method_29180(class_2960.method_60656(id));
	}
}
