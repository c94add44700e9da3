// Stand-in for the mod's client on another player's machine: it tells the server what it can take, and no more.
package standin;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import ru.jalvifen.maniac.net.PsihNet;

// `player <name> join modded`. What the server sends it is printed by ServerPlayNetworking and goes no further:
// none of the mod's client code runs for it.
final class RemoteClient {
	private RemoteClient() {
	}

	// As it connects (before JOIN): the mod's payload channels, as the local client announces its own.
	static void connect(class_3222 player) {
		ClientHost.announceChannels(player);
	}

	// Once in play: Caps, as a client without dynamic lights or shaders reports it.
	static void joined(class_3222 player) {
		ServerPlayNetworking.receiveFromClient(player, new PsihNet.Caps(false));
	}
}
