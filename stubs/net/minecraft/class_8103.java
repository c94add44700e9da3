// Stand-in for Minecraft's DamageTypeTags (class_8103): only the tags this mod checks, with their members.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_8103 {
	public static final class_6862<class_8110> field_42242 = class_6862.method_40092(class_8109.DAMAGE_TYPE,
			class_2960.method_60655("minecraft", "bypasses_invulnerability"));

	// Vanilla's members of each tag.
	private static final Map<class_6862<class_8110>, Set<class_5321<class_8110>>> MEMBERS = Map.of(
			field_42242, Set.of(class_8109.OUT_OF_WORLD, class_8109.GENERIC_KILL));

	static boolean contains(class_6862<class_8110> tag, class_5321<class_8110> type) {
		return MEMBERS.getOrDefault(tag, Set.of()).contains(type);
	}

	private class_8103() {
	}
}
