// Stand-in for LambDynamicLights' DynamicLightsInitializer: the `lambdynlights` entrypoint.
package dev.lambdaurora.lambdynlights.api;

public interface DynamicLightsInitializer {
	void onInitializeDynamicLights(DynamicLightsContext context);
}
