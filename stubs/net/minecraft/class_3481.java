// Stand-in for Minecraft's BlockTags (class_3481): only the members this mod calls.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Block tag keys, each with the plain set of blocks in it (filled by class_2246).
public final class class_3481 {
	private static final Map<class_6862<class_2248>, Set<class_2248>> CONTENTS = new ConcurrentHashMap<>();

	public static final class_6862<class_2248> field_15494 = of("wooden_doors");
	public static final class_6862<class_2248> field_15503 = of("leaves");

	private class_3481() {
	}

	private static class_6862<class_2248> of(String name) {
		return class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", name));
	}

	// Puts blocks into a tag.
	static void bind(class_6862<class_2248> tag, class_2248... blocks) {
		Set<class_2248> set = CONTENTS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet());
		for (class_2248 block : blocks) set.add(block);
	}

	/**
	 * The game loads tag members from data packs; here a tag holds only what bind added, so an
	 * unbound tag contains nothing.
	 */
	static boolean contains(class_6862<class_2248> tag, class_2248 block) {
		Set<class_2248> set = CONTENTS.get(tag);
		return set != null && set.contains(block);
	}
}
