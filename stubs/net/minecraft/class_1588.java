// Stand-in for Minecraft's HostileEntity (class_1588): a mob that attacks.
package net.minecraft;

import java.util.function.BiConsumer;

public abstract class class_1588 extends class_1314 {
	protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected void defaultAttributes(BiConsumer<class_6880<class_1320>, Double> put) {
		super.defaultAttributes(put);
		put.accept(class_5134.field_23721, 2.0);
	}
}
