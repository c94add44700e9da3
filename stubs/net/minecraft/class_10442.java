// Stand-in for Minecraft's ItemModelManager (class_10442): fills an ItemRenderState from a stack.
package net.minecraft;

public class class_10442 {
	// update
	public void method_65598(class_10444 state, class_1799 stack, class_811 context, class_1937 world, class_1309 holder, int seed) {
		state.method_65605();
		if (stack == null || stack.method_7960()) return;
		state.set(stack.method_7972(), context);
	}
}
