// Stand-in for Minecraft's DataComponentTypes (class_9334): only the component types this mod uses.
package net.minecraft;

public final class class_9334 {
	public static final class_9331<class_9279> field_49628 = register("custom_data");
	public static final class_9331<Integer> field_50071 = register("max_stack_size");
	public static final class_9331<class_2561> field_49631 = register("custom_name");
	public static final class_9331<class_2561> field_50239 = register("item_name");
	public static final class_9331<class_2960> field_54199 = register("item_model");
	public static final class_9331<class_9290> field_49632 = register("lore");
	public static final class_9331<class_9209> field_49646 = register("map_id");

	private record Type<T>(String id) implements class_9331<T> {
		@Override
		public String toString() {
			return id;
		}
	}

	/**
	 * This register only names the type, whereas Minecraft's also registers it with its codecs.
	 */
	private static <T> class_9331<T> register(String path) {
		return new Type<>("minecraft:" + path);
	}

	private class_9334() {
	}
}
