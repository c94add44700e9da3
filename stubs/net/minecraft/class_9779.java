// Stand-in for Minecraft's RenderTickCounter (class_9779): how far the frame is into the current tick.
package net.minecraft;

public interface class_9779 {
	// getDynamicDeltaTicks
	float method_60636();

	// getTickProgress(ignoreFreeze)
	float method_60637(boolean ignoreFreeze);

	// A frame the host renders: the tick progress, the ticks since the last frame, and whether the game is frozen.
	record Frame(float progress, float delta, boolean frozen) implements class_9779 {
		@Override
		public float method_60636() {
			return delta;
		}

		@Override
		public float method_60637(boolean ignoreFreeze) {
			return frozen && !ignoreFreeze ? 1f : progress;
		}
	}
}
