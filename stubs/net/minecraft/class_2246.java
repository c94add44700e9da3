// Stand-in for Minecraft's Blocks (class_2246): only the members this mod calls.
package net.minecraft;

// The blocks the mod names, plus the light sources and their unlit twins from its config; each is
// registered into the block registry under its id.
public final class class_2246 {
	/**
	 * Blocks here get only a few settings; Minecraft also gives each its hardness, blast
	 * resistance, map color and more, which here stay at their defaults.
	 */
	public static final class_2248 field_10124 = register("air", new class_2189(settings().method_9634().method_26250()));
	public static final class_2248 field_10382 = register("water", new class_2404(class_3612.field_15910, settings().method_9634()));
	public static final class_2248 field_10164 = register("lava", new class_2404(class_3612.field_15908, settings().method_9634()
			.method_9631(state -> 15)));
	public static final class_2248 field_10289 = register("polished_granite", new class_2248(settings()));
	public static final class_2248 field_10253 = register("coarse_dirt", new class_2248(settings().method_9626(class_2498.field_11529)));
	public static final class_2248 field_9975 = register("spruce_planks", new class_2248(settings().method_9626(class_2498.field_11547)));
	public static final class_2248 field_10446 = register("white_wool", new class_2248(settings().method_9626(class_2498.field_11543)));
	public static final class_2248 field_10085 = register("iron_block", new class_2248(settings().method_9626(class_2498.field_11533)));
	public static final class_2248 field_10121 = register("oak_sign", new class_2508(class_4719.field_21676, settings().method_9634().method_9626(class_2498.field_11547)));
	public static final class_2248 field_9973 = register("iron_door", new class_2323(settings().method_22488().method_9626(class_2498.field_11533)));
	public static final class_2248 field_10499 = register("barrier", new class_2248(settings().method_22488()));
	public static final class_2248 field_10611 = register("white_terracotta", new class_2248(settings()));
	public static final class_2248 field_10325 = register("light_blue_terracotta", new class_2248(settings()));
	public static final class_2248 field_10310 = register("polished_diorite_stairs", new class_2510(settings()));
	public static final class_2248 field_10352 = register("birch_door", new class_2323(settings().method_22488().method_9626(class_2498.field_11547)));
	public static final class_2248 field_10403 = register("dark_oak_door", new class_2323(settings().method_22488().method_9626(class_2498.field_11547)));
	public static final class_2248 field_23985 = register("iron_chain", new class_2248(settings().method_22488().method_9626(class_2498.field_11533)));
	public static final class_2248 field_31037 = register("light", new class_6089(settings().method_22488()
			.method_9631(state -> state.method_11654(class_6089.field_31187))));
	public static final class_2248 field_42736 = register("cherry_wall_sign", new class_2551(class_4719.field_42837, settings().method_9634().method_9626(class_2498.field_11547)));
	public static final class_2248 field_54721 = register("pale_oak_wall_sign", new class_2551(new class_4719("pale_oak"), settings().method_9634().method_9626(class_2498.field_11547)));

	// Light sources and unlit twins named by the config's unlitSwaps.
	static {
		register("sea_lantern", new class_2248(settings().method_9626(class_2498.field_11537).method_9631(state -> 15)));
		register("dark_prismarine", new class_2248(settings()));
		register("glowstone", new class_2248(settings().method_9626(class_2498.field_11537).method_9631(state -> 15)));
		register("smooth_sandstone", new class_2248(settings()));
		register("ochre_froglight", new class_2248(settings().method_9631(state -> 15)));
		register("pearlescent_froglight", new class_2248(settings().method_9631(state -> 15)));
		register("verdant_froglight", new class_2248(settings().method_9631(state -> 15)));
		register("shroomlight", new class_2248(settings().method_9631(state -> 15)));
		register("white_concrete", new class_2248(settings()));
		register("end_rod", new class_2248(settings().method_22488().method_9631(state -> 14)));
		register("lightning_rod", new class_2248(settings().method_22488().method_9626(class_2498.field_11533)));
		// Decoration Decor keeps players' hands off (the example lobby has one).
		register("flower_pot", new class_2362(field_10124, settings().method_22488()));

		// The furniture mod's blocks the mod names (Lockers' retired spots, SecurityPost's desk) and the example
		// map uses (a white wood bed with its black twin for Wrecks, a table for LootShuffle): each faces a way.
		furniture("pale_oak_plank_triple_cabinet", facing(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_wood_four_grid_cabinet", facing(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_wood_triple_cabinet", facing(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_wood_desk_cabinet", facing(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_table", facing(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_white_wood_bed", new class_2244(settings().method_9626(class_2498.field_11547)));
		furniture("pale_oak_black_wood_bed", new class_2244(settings().method_9626(class_2498.field_11547)));

		// Tag membership is set here in code, to just these two doors; Minecraft loads tag
		// contents from data-pack tag files.
		class_3481.bind(class_3481.field_15494, field_10352, field_10403);
	}

	private class_2246() {
	}

	private static class_4970.class_2251 settings() {
		return class_4970.class_2251.method_9637();
	}

	private static class_2248 register(String id, class_2248 block) {
		return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), block);
	}

	private static class_2248 furniture(String path, class_2248 block) {
		// These blocks live under another mod's namespace; Minecraft's Blocks holds only its own.
		return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("skniro_furniture", path), block);
	}

	// A block with a horizontal `facing` property, as furniture blocks are.
	private static class_2248 facing(class_4970.class_2251 settings) {
		return new class_2383(settings) {
			@Override
			protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
				builder.method_11667(field_11177);
			}
		};
	}
}
