// Stand-in for Minecraft's ComponentMap (class_9323): data component values looked up by type.
package net.minecraft;

@FunctionalInterface
public interface class_9323 {
	// get: the value, or null when unset.
	<T> T method_58694(class_9331<? extends T> type);
}
