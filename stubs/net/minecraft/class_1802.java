// Stand-in for Minecraft's Items (class_1802): only the items this mod names, registered under their vanilla ids.
package net.minecraft;

public final class class_1802 {
	public static final class_1792 field_8162 = register("air", new class_1792.class_1793());
	public static final class_1792 field_8407 = register("paper", new class_1792.class_1793());
	public static final class_1792 field_8600 = register("stick", new class_1792.class_1793());
	public static final class_1792 field_8204 = register("filled_map", new class_1792.class_1793());
	public static final class_1792 field_8475 = register("iron_axe", new class_1792.class_1793().method_7889(1).weapon(8.0, -3.1));
	public static final class_1792 field_8675 = register("iron_nugget", new class_1792.class_1793());
	public static final class_1792 field_8711 = register("fermented_spider_eye", new class_1792.class_1793());
	public static final class_1792 field_8597 = register("glistering_melon_slice", new class_1792.class_1793());
	public static final class_1792 field_8071 = register("golden_carrot", new class_1792.class_1793().eaten());
	public static final class_1792 field_42695 = register("torchflower", new class_1792.class_1793());
	public static final class_1792 field_8479 = register("sugar", new class_1792.class_1793());
	public static final class_1792 field_8323 = register("pufferfish", new class_1792.class_1793().eaten());
	public static final class_1792 field_8408 = register("green_dye", new class_1792.class_1793());
	public static final class_1792 field_8713 = register("coal", new class_1792.class_1793());
	public static final class_1792 field_8360 = register("written_book", new class_1792.class_1793().method_7889(16));
	public static final class_1792 field_8674 = register("writable_book", new class_1792.class_1793().method_7889(1));
	/**
	 * The door and skull are plain items here, not block items as in Minecraft, so they hold no
	 * block and take an item. name key.
	 */
	public static final class_1792 field_8517 = register("dark_oak_door", new class_1792.class_1793());
	public static final class_1792 field_8791 = register("wither_skeleton_skull", new class_1792.class_1793());

	private static class_1792 register(String id, class_1792.class_1793 settings) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), new class_1792(settings));
	}

	private class_1802() {
	}
}
