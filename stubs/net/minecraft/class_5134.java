// Stand-in for Minecraft's EntityAttributes (class_5134): only the members this mod calls.
package net.minecraft;

public class class_5134 {
	public static final class_6880<class_1320> field_23724 = register("armor", 0.0, 0.0, 30.0);
	public static final class_6880<class_1320> field_23721 = register("attack_damage", 2.0, 0.0, 2048.0);
	public static final class_6880<class_1320> field_23723 = register("attack_speed", 4.0, 0.0, 1024.0);
	public static final class_6880<class_1320> field_23717 = register("follow_range", 32.0, 0.0, 2048.0);
	public static final class_6880<class_1320> field_23728 = register("jump_strength", 0.42, 0.0, 32.0);
	public static final class_6880<class_1320> field_23718 = register("knockback_resistance", 0.0, 0.0, 1.0);
	public static final class_6880<class_1320> field_23716 = register("max_health", 20.0, 1.0, 1024.0);
	public static final class_6880<class_1320> field_23719 = register("movement_speed", 0.7, 0.0, 1024.0);
	public static final class_6880<class_1320> field_47758 = register("block_interaction_range", 4.5, 0.0, 64.0);
	public static final class_6880<class_1320> field_47759 = register("entity_interaction_range", 3.0, 0.0, 64.0);
	public static final class_6880<class_1320> field_47760 = register("scale", 1.0, 0.0625, 16.0);

	/**
	 * Unlike Minecraft, no attribute is marked as tracked or given a category, so nothing here
	 * tells which values are sent to clients.
	 */
	private static class_6880<class_1320> register(String id, double fallback, double min, double max) {
		return class_2378.method_47985(class_7923.field_41190, class_2960.method_60655("minecraft", id),
				new class_1320("attribute.name." + id, fallback, min, max));
	}
}
