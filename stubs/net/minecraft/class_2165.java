// Stand-in for Minecraft's CommandOutput (class_2165): where a command source's messages go.
package net.minecraft;

public interface class_2165 {
	// sendMessage
	void method_43496(class_2561 message);

	// shouldReceiveFeedback
	default boolean method_9200() {
		// Minecraft leaves both checks abstract; this stub answers true to both.
		return true;
	}

	// shouldTrackOutput (errors)
	default boolean method_9201() {
		return true;
	}
}
