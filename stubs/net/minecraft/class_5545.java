// Stand-in for Minecraft's CandleCakeBlock (class_5545): only the members this mod calls.
package net.minecraft;

public class class_5545 extends class_2248 {
	public static final class_2746 field_27183 = class_2741.field_12548;
	private final class_2248 candle;

	public class_5545(class_2248 candle, class_4970.class_2251 settings) {
		super(settings);
		this.candle = candle;
		method_9590(method_9564().method_11657(field_27183, false));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(field_27183);
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1084(method_9541(1, 0, 1, 15, 8, 15), method_9541(7, 8, 7, 9, 14, 9));
	}
}
