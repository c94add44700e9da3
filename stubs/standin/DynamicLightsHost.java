// Stand-in host of LambDynamicLights: runs the `lambdynlights` entrypoints with a context whose behaviour manager keeps
// the light sources, and updates those sources once a frame, before the world is drawn.
package standin;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public final class DynamicLightsHost {
	private static final DynamicLightBehaviorManager.Kept manager = new DynamicLightBehaviorManager.Kept();
	private static boolean loaded;

	private DynamicLightsHost() {
	}

	// LambDynamicLights is a client mod: its entrypoints run once, after the client's own.
	public static synchronized void load(Loader loader) {
		if (loaded) return;
		loaded = true;
		for (DynamicLightsInitializer init : loader.createEntrypoints("lambdynlights", DynamicLightsInitializer.class)) {
			init.onInitializeDynamicLights(DynamicLightsContext.of(manager));
			System.out.println("[lambdynlights] entrypoint " + init.getClass().getName() + " initialized");
		}
	}

	// The frame's light update: removed sources go, changed ones are lit again.
	static void frame() {
		if (loaded) manager.update();
	}
}
