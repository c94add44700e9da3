// Stand-in for Minecraft's CommandOutput (class_2165): where a command source's messages go.
package net.minecraft;

public interface class_2165 {
	// DUMMY: an output that drops everything.
	class_2165 field_17395 = new class_2165() {
		@Override
		public void method_43496(class_2561 message) {
		}

		@Override
		public boolean method_9200() {
			return false;
		}

		@Override
		public boolean method_9201() {
			return false;
		}
	};

	// sendMessage
	void method_43496(class_2561 message);

	// shouldReceiveFeedback
	default boolean method_9200() {
		return true;
	}

	// shouldTrackOutput (errors)
	default boolean method_9201() {
		return true;
	}

	// shouldBroadcastConsoleToOps
	default boolean method_9202() {
		return false;
	}
}
