// Stand-in for Fabric API's ClientReceiveMessageEvents: game messages (system chat and action bar) as they reach the client.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
	private ClientReceiveMessageEvents() {
	}

	// ALLOW_GAME: any listener returning false drops the message.
	public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, callbacks -> (message, overlay) -> {
		for (AllowGame callback : callbacks) {
			if (!callback.allowReceiveGameMessage(message, overlay)) return false;
		}
		return true;
	});

	// GAME: a message that was let through.
	public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, callbacks -> (message, overlay) -> {
		for (Game callback : callbacks) callback.onReceiveGameMessage(message, overlay);
	});

	@FunctionalInterface
	public interface AllowGame {
		boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
	}

	@FunctionalInterface
	public interface Game {
		void onReceiveGameMessage(class_2561 message, boolean overlay);
	}
}
