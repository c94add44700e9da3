// Stand-in for Minecraft's EntityAttributeModifier (class_1322): only the members this mod calls.
package net.minecraft;

public record class_1322(class_2960 id, double amount, class_1323 operation) {
	// Operation: add to the base; add base times the amount; multiply the total by 1 + amount.
	public enum class_1323 {
		field_6328,
		field_6330,
		field_6331;
	}
}
