// Stand-in for LambDynamicLights' DynamicLightsContext: what an initializer is handed.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public interface DynamicLightsContext {
	DynamicLightBehaviorManager dynamicLightBehaviorManager();

	// Stand-in helper: a context handing out this manager.
	static DynamicLightsContext of(DynamicLightBehaviorManager manager) {
		return () -> manager;
	}
}
