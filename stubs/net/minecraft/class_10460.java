// Stand-in for Minecraft's BooleanProperty (class_10460): an item model condition, true or false for a stack in context.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public interface class_10460 {
	// test
	boolean method_65638(class_1799 stack, class_638 world, class_1309 holder, int seed, class_811 context);

	// getCodec
	MapCodec<? extends class_10460> method_65637();
}
