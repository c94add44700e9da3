// Stand-in for Minecraft's ChiseledBookshelfBlock (class_7714): only the members this mod calls.
package net.minecraft;

public class class_7714 extends class_2248 {
	public class_7714(class_4970.class_2251 settings) {
		super(settings);
		// Minecraft's block also has six slot properties.
		method_9590(method_9564().method_11657(class_2741.field_12481, class_2350.field_11043));
	}
}
