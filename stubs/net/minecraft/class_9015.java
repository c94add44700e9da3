// Stand-in for Minecraft's ScoreHolder (class_9015): whatever can hold scores, known by a unique name.
package net.minecraft;

public interface class_9015 {
	// getNameForScoreboard
	String method_5820();

	// getDisplayName
	default class_2561 method_5476() {
		return class_2561.method_43470(method_5820());
	}

	// fromName
	static class_9015 method_55422(String name) {
		// Minecraft returns its wildcard holder for "*"; this never does.
		return new class_9015() {
			@Override
			public String method_5820() {
				return name;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}
}
