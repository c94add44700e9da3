package ru.jalvifen.maniac.net;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.Difficulty;
import ru.jalvifen.maniac.ManiacBrain;
import ru.jalvifen.maniac.ManiacManager;
import ru.jalvifen.maniac.NightMods;
import ru.jalvifen.maniac.JalvifenManiac;

/**
 * Round events sent to players with the mod, plus the {@link #CLIENT_TAG} marking which
 * players have it and the lobby menu actions.
 */
public final class RoundEvents {
	public static final String CLIENT_TAG = "psih_client";
	/** Minimum ticks between two lobby start requests from one player. */
	private static final int LOBBY_COOLDOWN_TICKS = 40;

	/**
	 * Stays -1 until the first start event, and the round duration is reported as 0 until then.
	 */
	private static int startTick = -1;
	private static int stuns;
	private static ManiacBrain.State lastState;
	/** Tick of each player's last lobby start request. */
	private static final Map<UUID, Integer> lastLobbyAction = new HashMap<>();

	private RoundEvents() {
	}

	/** Whether the player's client can receive round events. */
	public static boolean hasClient(class_3222 p) {
		return ServerPlayNetworking.canSend(p, PsihNet.RoundEvent.TYPE);
	}

	/** Refreshes the client tag once a second, counts stuns and announces the maniac waking. */
	static void tick(MinecraftServer server, boolean active) {
		int t = server.method_3780();
		// Called only on ticks divisible by 5, so this runs on multiples of 20.
		if (t % 20 == 0) {
			for (class_3222 p : server.method_3760().method_14571()) {
				if (hasClient(p)) {
					// Re-applied every second so the tag follows players who join or stop having
					// the channel.
					p.method_5780(CLIENT_TAG);
				} else {
					p.method_5738(CLIENT_TAG);
				}
			}
		}
		ManiacBrain brain = ManiacManager.brain();
		// Null outside a round, which clears lastState when the round ends.
		ManiacBrain.State state = active && brain != null ? brain.state() : null;
		// Counts transitions into STUNNED, not stunned ticks; state is sampled every 5 ticks, so a
		// shorter stun can be missed.
		if (state == ManiacBrain.State.STUNNED && lastState != ManiacBrain.State.STUNNED) {
			stuns++;
		}
		// Wake is announced once, on the first sampled state after DORMANT.
		if (lastState == ManiacBrain.State.DORMANT && state != null && state != ManiacBrain.State.DORMANT) {
			broadcast(server.method_3760().method_14571(), PsihNet.RoundEvent.of("wake"));
		}
		lastState = state;
	}

	/**
	 * Sends a round event to the given players.
	 * @return how many of them received it
	 */
	public static int fire(MinecraftServer server, String kind, Collection<class_3222> targets) {
		PsihNet.RoundEvent outgoing = switch (kind) {
			case "start" -> {
				startTick = server.method_3780();
				stuns = 0;
				// Resets to DORMANT so the next non-dormant state sampled in this round triggers
				// the wake event.
				lastState = ManiacBrain.State.DORMANT;
				yield new PsihNet.RoundEvent("start", NightMods.wire(),
						ManiacManager.config().wakeDelayTicks, 0, 0, 0, 0);
			}
			case "doctors", "maniac" -> {
				int duration = startTick < 0 ? 0 : server.method_3780() - startTick;
				// Both outcomes send an end event that names the winning side.
				yield new PsihNet.RoundEvent("end", kind, 0, duration,
						PsihSync.keys(), PsihSync.ingredients(), stuns);
			}
			case "died", "wake" -> PsihNet.RoundEvent.of(kind);
			// Unknown kinds send nothing and report 0 recipients.
			default -> null;
		};
		return outgoing == null ? 0 : broadcast(targets, outgoing);
	}

	private static int broadcast(Collection<class_3222> targets, PsihNet.RoundEvent event) {
		int sent = 0;
		for (class_3222 p : targets) {
			if (!hasClient(p)) continue;
			ServerPlayNetworking.send(p, event);
			sent++;
		}
		return sent;
	}

	/** Handles a lobby menu action: difficulty and darkness settings, or starting a round. */
	public static void onLobbyAction(class_3222 player, String action) {
		if (action.startsWith("difficulty:") || action.startsWith("dark:")) {
			Difficulty.onLobbyAction(player, action);
			return;
		}
		if (!"start".equals(action)) return;
		MinecraftServer server = player.method_51469().method_8503();
		int now = server.method_3780();
		Integer last = lastLobbyAction.get(player.method_5667());
		// The cooldown is per player and is recorded before the active-game check, so a start
		// rejected during a game still restarts it.
		if (last != null && now - last < LOBBY_COOLDOWN_TICKS) return;
		lastLobbyAction.put(player.method_5667(), now);
		if (ManiacManager.gameActive(server)) return;
		JalvifenManiac.LOGGER.info("{} started a round from the lobby menu", player.method_5820());
		// The start function runs from a command source built from the player and their world.
		server.method_3734().method_44252(
				server.method_3739().method_9232(player).method_9208(player.method_73189())
						.method_9227(player.method_51469()).method_9217(),
				"function example:start_game");
	}
}
