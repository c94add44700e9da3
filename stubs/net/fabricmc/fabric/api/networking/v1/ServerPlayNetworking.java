// Stand-in for Fabric API's ServerPlayNetworking: payloads to and from players, each carried through its registered codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
	private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
	// The payload ids each player's client has a receiver for (filled by the client side; empty without the mod).
	private static final Map<UUID, Set<class_2960>> CLIENT_CHANNELS = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {
	}

	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		if (!((PayloadTypeRegistry.Impl) PayloadTypeRegistry.playC2S()).isRegistered(type.comp_2242())) {
			throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type + "\" for play c2s");
		}
		return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
	}

	public static void send(class_3222 player, class_8710 payload) {
		// Unlike Fabric API, which encodes the payload into a packet and sends it over the
		// player's connection, this stub runs the payload through the codec and passes the decoded
		// copy to deliver in the same process.
		class_8710 arrived = ((PayloadTypeRegistry.Impl) PayloadTypeRegistry.playS2C()).transfer(payload);
		deliver(player, arrived);
	}

	public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
		return CLIENT_CHANNELS.getOrDefault(player.method_5667(), Set.of()).contains(type.comp_2242());
	}

	public static PacketSender getSender(class_3222 player) {
		return payload -> send(player, payload);
	}

	// The one hand-off point of a decoded payload to the player's client: printed (its id, then what it carries) until a
	// client side takes it.
	static void deliver(class_3222 player, class_8710 payload) {
		System.out.println("[payload -> " + player.method_5477().getString() + "] " + payload.method_56479().comp_2242() + " " + payload);
		standin.ClientHost.deliver(player, payload);
	}

	// Stand-in helpers for the host and the client side.

	// A payload from the player's client: carried through its play c2s codec, then handed to the receiver of its id.
	public static void receiveFromClient(class_3222 player, class_8710 payload) {
		class_8710 arrived = ((PayloadTypeRegistry.Impl) PayloadTypeRegistry.playC2S()).transfer(payload);
		receive(player, arrived);
	}

	@SuppressWarnings("unchecked")
	private static <T extends class_8710> void receive(class_3222 player, T payload) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
		if (handler == null) {
			System.out.println("[payload <- " + player.method_5477().getString() + "] " + payload.method_56479().comp_2242() + " (no receiver)");
			return;
		}
		System.out.println("[payload <- " + player.method_5477().getString() + "] " + payload.method_56479().comp_2242());
		// The handler runs at once on the caller's thread, and its Context gives only the player;
		// Fabric API's Context also offers a response sender.
		handler.receive(payload, new Ctx(player));
	}

	// Whether the server has a receiver for this payload id (what a client's canSend asks).
	public static boolean hasReceiver(class_2960 id) {
		return RECEIVERS.containsKey(id);
	}

	// The client of this player says it can receive this payload id.
	public static void addClientChannel(UUID player, class_2960 id) {
		CLIENT_CHANNELS.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(id);
	}

	// The player left: their connection's state goes with them.
	public static void forget(UUID player) {
		CLIENT_CHANNELS.remove(player);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	public interface Context {
		class_3222 player();
	}

	private record Ctx(class_3222 player) implements Context {
	}
}
