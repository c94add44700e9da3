// Stand-in for Minecraft's FluidTags (class_3486): only the members this mod calls.
package net.minecraft;

import java.util.Map;
import java.util.Set;

// Fluid tag keys, each with the plain set of fluids in it.
public final class class_3486 {
	public static final class_6862<class_3611> field_15517 = of("water");
	public static final class_6862<class_3611> field_15518 = of("lava");

	/**
	 * The game's water and lava tags also hold the flowing fluids and are loaded from data packs.
	 */
	private static final Map<class_6862<class_3611>, Set<class_3611>> CONTENTS = Map.of(
			field_15517, Set.of(class_3612.field_15910),
			field_15518, Set.of(class_3612.field_15908));

	private class_3486() {
	}

	private static class_6862<class_3611> of(String name) {
		return class_6862.method_40092(class_7924.field_41270, class_2960.method_60655("minecraft", name));
	}

	static boolean contains(class_6862<class_3611> tag, class_3611 fluid) {
		Set<class_3611> set = CONTENTS.get(tag);
		return set != null && set.contains(fluid);
	}
}
