// Stand-in for Minecraft's LoreComponent (class_9290): the tooltip lines of an item stack, plain and as shown.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400, List<class_2561> comp_2401) {
	// Lore shows dark purple and italic wherever a line sets no style of its own.
	private static final class_2583 LORE_STYLE = class_2583.field_24360.method_10977(class_124.field_1064).method_10978(true);

	public class_9290(List<class_2561> lines) {
		this(List.copyOf(lines), lines.stream().<class_2561>map(l -> l.method_27661().method_10862(l.method_10866().withParent(LORE_STYLE))).toList());
	}
}
