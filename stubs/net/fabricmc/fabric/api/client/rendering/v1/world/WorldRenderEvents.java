// Stand-in for Fabric API's WorldRenderEvents (fabric-rendering-v1): only END_MAIN, the end of the world's drawing.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
	private WorldRenderEvents() {
	}

	// After the world is drawn, before the hand and the HUD.
	public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class, callbacks -> context -> {
		for (EndMain callback : callbacks) callback.endMain(context);
	});

	@FunctionalInterface
	public interface EndMain {
		void endMain(WorldRenderContext context);
	}
}
