// Stand-in for Minecraft's ActionResult (class_1269, 1.21.2+): Success, Fail, Pass or pass-to-default-block-action.
package net.minecraft;

public sealed interface class_1269 permits class_1269.class_9860, class_1269.class_9857, class_1269.class_9859, class_1269.class_9862 {
	class_1269.class_9860 field_5812 = new class_1269.class_9860(class_1269.class_9861.field_52427);
	class_1269.class_9860 field_21466 = new class_1269.class_9860(class_1269.class_9861.field_52426);
	class_1269.class_9857 field_5814 = new class_1269.class_9857();
	class_1269.class_9859 field_5811 = new class_1269.class_9859();

	// isAccepted: the action happened (a Success).
	default boolean method_23665() {
		return false;
	}

	/**
	 * Carries only the swing source here; Minecraft's Success also carries an item context for the
	 * stack left in hand.
	 */
	record class_9860(class_1269.class_9861 comp_2909) implements class_1269 {
		@Override
		public boolean method_23665() {
			return true;
		}

		@Override
		public String toString() {
			return "SUCCESS(" + comp_2909 + ")";
		}
	}

	record class_9857() implements class_1269 {
		@Override
		public String toString() {
			return "FAIL";
		}
	}

	record class_9859() implements class_1269 {
		@Override
		public String toString() {
			return "PASS";
		}
	}

	record class_9862() implements class_1269 {
		@Override
		public String toString() {
			return "PASS_TO_DEFAULT_BLOCK_ACTION";
		}
	}

	// Where the hand swings on success.
	enum class_9861 {
		field_52426,
		field_52427,
		field_52428
	}
}
