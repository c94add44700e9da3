// Stand-in for Minecraft's ItemTags (class_3489): only the tags this mod checks, with their members.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_3489 {
	public static final class_6862<class_1792> field_42612 = class_6862.method_40092(class_7923.field_41178.registryKey(), class_2960.method_60655("minecraft", "axes"));

	// Members of each tag, among the items that exist here.
	private static final Map<class_6862<class_1792>, Set<class_1792>> MEMBERS = Map.of(
		field_42612, Set.of(class_1802.field_8475));

	static boolean contains(class_6862<class_1792> tag, class_1792 item) {
		// The game loads tag members from data packs; here only the listed items count.
		return MEMBERS.getOrDefault(tag, Set.of()).contains(item);
	}

	private class_3489() {
	}
}
