// Stand-in for Minecraft's PosArgument (class_2267): a parsed position, made absolute against a command source.
package net.minecraft;

public interface class_2267 {
	// toAbsolutePos
	class_243 method_9302(class_2168 source);

	// toAbsoluteBlockPos
	default class_2338 method_9704(class_2168 source) {
		return class_2338.method_49638(method_9302(source));
	}
}
