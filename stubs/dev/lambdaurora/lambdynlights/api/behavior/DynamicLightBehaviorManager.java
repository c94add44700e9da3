// Stand-in for LambDynamicLights' DynamicLightBehaviorManager: the custom light sources that are on.
package dev.lambdaurora.lambdynlights.api.behavior;

import java.util.ArrayList;
import java.util.List;

public interface DynamicLightBehaviorManager {
	void add(DynamicLightBehavior behavior);

	boolean remove(DynamicLightBehavior behavior);

	// Stand-in helper: keeps what is added until it is removed.
	final class Kept implements DynamicLightBehaviorManager {
		private final List<DynamicLightBehavior> behaviors = new ArrayList<>();

		@Override
		public synchronized void add(DynamicLightBehavior behavior) {
			behaviors.add(behavior);
			System.out.println("[lambdynlights] light source added: " + behavior.getClass().getSimpleName() + " (" + behaviors.size() + " on)");
		}

		@Override
		public synchronized boolean remove(DynamicLightBehavior behavior) {
			boolean removed = behaviors.remove(behavior);
			if (removed) System.out.println("[lambdynlights] light source removed: " + behavior.getClass().getSimpleName() + " (" + behaviors.size() + " on)");
			return removed;
		}

		// Stand-in helper: the per-frame update: sources that say they are removed go, each other is asked whether it
		// changed (its box is lit again then); returns how many changed.
		public synchronized int update() {
			behaviors.removeIf(DynamicLightBehavior::isRemoved);
			int changed = 0;
			for (DynamicLightBehavior b : behaviors) if (b.hasChanged()) changed++;
			return changed;
		}
	}
}
