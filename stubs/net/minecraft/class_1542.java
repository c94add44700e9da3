// Stand-in for Minecraft's ItemEntity (class_1542): a dropped item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
	private class_1799 stack = class_1799.field_8037;

	public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
		super(type, world);
	}

	public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
		this(class_1299.field_6052, world);
		method_5814(x, y, z);
		this.stack = stack;
	}

	@Override
	public class_2561 method_5477() {
		// The name comes from the stack's string form, not from Minecraft's translated item name.
		return class_2561.method_43470("Item " + stack);
	}
}
