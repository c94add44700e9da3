// Stand-in for Minecraft's AbstractDecorationEntity (class_1530): an entity hung on a block.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
	protected class_1530(class_1299<? extends class_1530> type, class_1937 world) {
		super(type, world);
		method_5875(true);
	}
}
