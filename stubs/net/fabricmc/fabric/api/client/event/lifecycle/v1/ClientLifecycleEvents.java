// Stand-in for Fabric API's ClientLifecycleEvents: the client has started, or is stopping.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
	private ClientLifecycleEvents() {
	}

	/**
	 * Fabric API also has CLIENT_STOPPING here; this stub has only CLIENT_STARTED.
	 */
	public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(ClientStarted.class, callbacks -> client -> {
		for (ClientStarted callback : callbacks) callback.onClientStarted(client);
	});

	@FunctionalInterface
	public interface ClientStarted {
		void onClientStarted(class_310 client);
	}
}
