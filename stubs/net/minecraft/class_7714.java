// Stand-in for Minecraft's ChiseledBookshelfBlock (class_7714): only the members this mod calls.
package net.minecraft;

public class class_7714 extends class_2248 {
	public class_7714(class_4970.class_2251 settings) {
		super(settings);
		method_9590(method_9564().method_11657(class_2741.field_12481, class_2350.field_11043));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(class_2741.field_12481);
	}
}
