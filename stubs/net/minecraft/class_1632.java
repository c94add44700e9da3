// Stand-in for Minecraft's VindicatorEntity (class_1632): only the members this mod calls.
package net.minecraft;

import java.util.function.BiConsumer;

public class class_1632 extends class_1543 {
	public class_1632(class_1299<? extends class_1632> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected void defaultAttributes(BiConsumer<class_6880<class_1320>, Double> put) {
		super.defaultAttributes(put);
		put.accept(class_5134.field_23719, 0.35);
		put.accept(class_5134.field_23717, 12.0);
		put.accept(class_5134.field_23716, 24.0);
		put.accept(class_5134.field_23721, 5.0);
	}

	// Arms out while attacking, otherwise crossed.
	@Override
	public class_1543.class_1544 method_6990() {
		return method_6510() ? class_1543.class_1544.field_7211 : class_1543.class_1544.field_7207;
	}

	@Override
	protected void method_5959() {
		// Only the swim goal is added here, where Minecraft's vindicator also gets attack,
		// wandering and targeting goals.
		field_6201.method_6277(0, new class_1347(this));
	}
}
