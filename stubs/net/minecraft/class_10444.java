// Stand-in for Minecraft's ItemRenderState (class_10444): the item model picked for a stack, ready to draw.
package net.minecraft;

public class class_10444 {
	private class_1799 stack = class_1799.field_8037;
	private class_811 context = class_811.field_4315;

	void set(class_1799 stack, class_811 context) {
		this.stack = stack;
		this.context = context;
	}

	// clear
	public void method_65605() {
		stack = class_1799.field_8037;
	}

	// isEmpty
	public boolean method_65606() {
		return stack.method_7960();
	}

	// render: submits the item's model, if there is one.
	public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
		if (method_65606()) return;
		queue.submitItem(matrices, stack, context, light, overlay);
	}
}
