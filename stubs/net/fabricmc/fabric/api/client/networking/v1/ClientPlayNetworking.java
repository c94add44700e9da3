// Stand-in for Fabric API's ClientPlayNetworking: payloads to and from the server, each carried through its registered codec.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {
	}

	// A receiver also tells the server (once connected) that this client can take the payload.
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		if (!((PayloadTypeRegistry.Impl) PayloadTypeRegistry.playS2C()).isRegistered(type.comp_2242())) {
			throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type + "\" for play s2c");
		}
		if (RECEIVERS.putIfAbsent(type.comp_2242(), handler) != null) return false;
		class_3222 server = serverPlayer();
		if (server != null) ServerPlayNetworking.addClientChannel(server.method_5667(), type.comp_2242());
		return true;
	}

	public static Set<class_2960> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	// canSend: connected, and the server has a receiver for it.
	public static boolean canSend(class_8710.class_9154<?> type) {
		return canSend(type.comp_2242());
	}

	public static boolean canSend(class_2960 id) {
		return serverPlayer() != null && ServerPlayNetworking.hasReceiver(id);
	}

	// send: to the server, through the play c2s codec; the server runs its receiver on its thread.
	public static void send(class_8710 payload) {
		class_3222 server = serverPlayer();
		if (server == null) throw new IllegalStateException("Cannot send packets when not in game!");
		server.method_5682().execute(() -> ServerPlayNetworking.receiveFromClient(server, payload));
	}

	public static PacketSender getSender() {
		return ClientPlayNetworking::send;
	}

	// Host side: a payload the server sent has arrived on the client thread; its receiver takes it.
	@SuppressWarnings("unchecked")
	public static <T extends class_8710> boolean receive(T payload) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().comp_2242());
		if (handler == null) return false;
		class_310 client = class_310.method_1551();
		handler.receive(payload, new Ctx(client, client.field_1724));
		return true;
	}

	private static class_3222 serverPlayer() {
		class_310 client = class_310.method_1551();
		if (client == null || client.method_1562() == null) return null;
		return client.method_1562().serverPlayer();
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	/**
	 * Fabric API's Context also offers player() and responseSender(); here only client() is
	 * exposed, though the record keeps the player.
	 */
	public interface Context {
		class_310 client();
	}

	private record Ctx(class_310 client, class_746 player) implements Context {
	}
}
