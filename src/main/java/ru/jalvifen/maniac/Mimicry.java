package ru.jalvifen.maniac;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1632;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Voice mimicry and disguise: the maniac replays recorded player phrases through the voice chat
 * backend and can take on a player's look.
 *
 * <p>Without a backend, ´available()´ returns false.
 */
public final class Mimicry {

	private Mimicry() {}

	/** Contract for the voice chat backend. */
	interface Backend {
		/** Plays the phrase; ´clean´ plays it as recorded, otherwise warped. */
		void play(VoiceMemory.Phrase phrase, boolean clean);
		/** Cuts the playback off. */
		void stop();

		boolean playing();
		/**
		 * Encodes 48 kHz mono PCM, 960 samples per frame, into voice packets.
		 * Used by the debug fake command; null if the backend cannot encode.
		 */
		default byte[][] encode(short[][] pcm) {
			return null;
		}
	}

	/**
	 * Where the voice comes from and who hears it; refreshed from ´tick´ while the maniac speaks.
	 * ´direct´ holds the spectators within voice range.
	 */
	record Ears(class_3218 level, class_243 mouth, Map<UUID, Acoustics.Hear> heard, Set<UUID> direct) {}

	/** The voice chat backend; null when voice chat is not running. */
	volatile static Backend backend;
	volatile static Ears ears;

	//=== What is being disguised as on the screen =========================================

	/** Entity and player last sent to the clients as the disguise. */
	private static int shownEntity = -1;
	private static UUID shownAs;
	/** Pose and held item last sent; resent only when changed or on the periodic refresh. */
	private static boolean shownCrouch;
	private static byte shownHand = -1;

//=== Hearing =====================================================================

	/** Phrases each listener has heard the maniac say; cleared in ´tick´ once the game is over. */
	private static final Map<UUID, Set<VoiceMemory.Phrase>> heardBy = new HashMap<>();
	/** Server tick at which each listener last heard the maniac. */
	private static final Map<UUID, Long> heardAt = new HashMap<>();

//=== Start ===========================================================================

	/** Registers the tick, the disconnect cleanup and the hits that break a disguise. */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Mimicry::tick);
		// Recorded phrases of a player who leaves are dropped.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> VoiceMemory.forget(handler.method_32311().method_5667()));
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			// Hits from spectators do not break the disguise.
			if (!level.method_8608() && player instanceof class_3222 sp
					&& !sp.method_7325() && ManiacManager.isActiveManiac(entity)) {
				ManiacBrain brain = ManiacManager.brain();
				if (brain != null && brain.disguisedAs() != null) brain.breakDisguise(sp);
			}
			// The result is the same on every path; the hook only breaks the disguise.
			return class_1269.field_5811;
		});
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (ManiacManager.isActiveManiac(entity) && source.method_5529() instanceof class_3222 sp
					&& !sp.method_7325()) {
				ManiacBrain brain = ManiacManager.brain();
				if (brain != null && brain.disguisedAs() != null) brain.breakDisguise(sp);
			}
			// Damage is always allowed; breaking the disguise is only a side effect.
			return true;
		});
	}

	public static boolean available() {
		return backend != null;
	}

	public static boolean speaking() {
		Backend b = backend;
		return b != null && b.playing();
	}

	//=== Voice ========================================================================

	/**
	 * Makes the mob say the phrase.
	 *
	 * <p>Players within 64 blocks are sent a hush for the length of the phrase plus 400 ms,
	 * and everyone who hears it is remembered as having heard this phrase.
	 */
	static boolean speak(class_1632 mob, VoiceMemory.Phrase phrase, boolean clean) {
		// The volatile field is read once, so the null check and the calls use the same backend.
		Backend b = backend;
		if (b == null || phrase == null || mob == null) return false;
		// The phrase plus a short tail.
		long ms = phrase.lengthMs() + 400L;
		ManiacSounds.occupy(ms);
		// Who hears the mob right now.
		listen((class_3218) mob.method_73183(), mob);
		// Tell the nearby clients to hush while the phrase plays.
		PsihNet.ManiacHush hush = new PsihNet.ManiacHush((int) ms);
		for (class_3222 p : ((class_3218) mob.method_73183()).method_18456())
			if (p.method_5739(mob) < 64 && ServerPlayNetworking.canSend(p, PsihNet.ManiacHush.TYPE))
				ServerPlayNetworking.send(p, hush);
		b.play(phrase, clean);
		// Remember who heard this phrase and when.
		Ears e = ears;
		if (e != null) {
			// The time stored is the server tick, matching what heardAt returns.
			long now = mob.method_73183().method_8503().method_3780();
			e.heard().forEach((id, hear) -> {
				// Listeners who cannot hear at all are not recorded as having heard the phrase.
				if (hear == Acoustics.Hear.NONE) return;
				heardBy.computeIfAbsent(id, k -> new HashSet<>()).add(phrase);
				heardAt.put(id, now);
			});
		}
		if (ManiacManager.config().debug)
			JalvifenManiac.LOGGER.info("[mimic] says {}'s phrase ({} ms, {})",
					phrase.name(), phrase.lengthMs(), clean ? "clean" : "warped");
		return true;
	}

	/** Phrases the listener has heard the maniac say. */
	static Set<VoiceMemory.Phrase> heardBy(UUID listener) {
		Set<VoiceMemory.Phrase> s = heardBy.get(listener);
		// The empty set is immutable; a non-empty result is the live set kept in the map.
		return s == null ? Set.of() : s;
	}

	static long heardAt(UUID listener) {
		// -1 means the listener has never heard the maniac.
		return heardAt.getOrDefault(listener, -1L);
	}

	/** Cuts off the phrase being played, if any. */
	static void stop() {
		Backend b = backend;
		if (b != null && b.playing()) b.stop();
	}

	private static void tick(MinecraftServer server) {
		VoiceMemory.tick(server);
		// Forget what was heard once the game is over.
		if (!heardBy.isEmpty() && !ManiacManager.gameActive(server)) {
			heardBy.clear();
			heardAt.clear();
		}
		class_1632 mob = ManiacManager.active();
		ManiacBrain brain = ManiacManager.brain();
		// Ears exist only while a phrase plays; they are dropped as soon as playback ends.
		if (!speaking()) {
			ears = null;
		} else if (mob == null || mob.method_31481() || brain == null || brain.mob() != mob) {
			// The maniac is gone or replaced: cut the phrase off.
			stop();
			ears = null;
		} else if (server.method_3780() % 4 == 0) {
			// Hearing is refreshed every fourth tick; in between only the mouth moves.
			listen((class_3218) mob.method_73183(), mob);
		} else if (ears != null) {
			ears = new Ears(ears.level(), mob.method_33571(), ears.heard(), ears.direct());
		}
		syncDisguise(server, mob, brain);
	}

	private static void listen(class_3218 level, class_1632 mob) {
		class_243 mouth = mob.method_33571();
		List<class_3222> players = level.method_18456();
		// Spectators within voice range hear the mob directly.
		Set<UUID> direct = new HashSet<>();
		double range = Acoustics.voiceRange;
		for (class_3222 p : players)
			if (p.method_7325() && p.method_33571().method_1022(mouth) <= range) direct.add(p.method_5667());
		// The spectator set is copied so the published Ears cannot change after it is shared.
		ears = new Ears(level, mouth, Acoustics.heardAt(level, mouth, players), Set.copyOf(direct));
	}

	//=== Posing as one of the players ========================================================

	private static void syncDisguise(MinecraftServer server, class_1632 mob, ManiacBrain brain) {
		// The disguise is shown only for the current, live mob of the current brain.
		class_3222 as = brain == null || mob == null || mob.method_31481() || brain.mob() != mob
				? null : brain.disguisedAs();
		int entity = as == null ? -1 : mob.method_5628();
		UUID who = as == null ? null : as.method_5667();
		// A change of either the entity or the player counts, so re-disguising the same mob as
		// someone else is resent at once.
		boolean changed = entity != shownEntity || !Objects.equals(who, shownAs);
		// Also resent every 20 ticks while disguised, so players who join later get it too.
		if (changed || (entity >= 0 && server.method_3780() % 20 == 0)) {
			shownEntity = entity;
			shownAs = who;
			// No disguise is sent as entity -1, an all-zero UUID and an empty name.
			var msg = as == null ? new PsihNet.Disguise(-1, new UUID(0, 0), "")
					: new PsihNet.Disguise(entity, who, as.method_7334().name());
			for (var p : server.method_3760().method_14571())
				if (ServerPlayNetworking.canSend(p, PsihNet.Disguise.TYPE))
					ServerPlayNetworking.send(p, msg);
		}
		// Resetting the held item means the look is sent again on the next disguise.
		if (entity < 0) {shownHand = -1; return;}
		boolean crouch = brain.disguiseCrouching();
		byte hand = brain.disguiseHand();
		// The look is resent on any pose or item change, not only on the periodic refresh.
		if (changed || server.method_3780() % 20 == 0
				|| crouch != shownCrouch || hand != shownHand) {
			shownCrouch = crouch;
			shownHand = hand;
			var look = new PsihNet.DisguiseLook(entity, crouch, hand);
			for (var p : server.method_3760().method_14571())
				if (ServerPlayNetworking.canSend(p, PsihNet.DisguiseLook.TYPE))
					ServerPlayNetworking.send(p, look);
		}
	}

	//=== Debug commands ================================================================

	// disguise <player> — put the mask on now; disguise stop — take it off now.

	public static LiteralArgumentBuilder<class_2168> disguiseCommand() {
		return class_2170.method_9247("disguise")
				.then(class_2170.method_9247("stop").executes(ctx -> {
					ManiacBrain brain = ManiacManager.brain();
					// Returns 0 when there is no disguise to drop.
					if (brain == null || brain.disguisedAs() == null) return 0;
					brain.debugDropDisguise();
					return 1;
				}))
				.then(class_2170.method_9244("player",
						class_2186.method_9305()).executes(ctx -> {
					ManiacBrain brain = ManiacManager.brain();
					class_3222 target = class_2186.method_9315(ctx, "player");
					String result = brain == null ? "no active maniac" : brain.debugDisguise(target);
					ctx.getSource().method_9226(() -> class_2561.method_43470(result), false);
					JalvifenManiac.LOGGER.info("[mimic] disguise: {}", result);
					// Success is judged by the text the brain returns.
					return result.startsWith("disguised") ? 1 : 0;
				}));
	}

	// mimic [player] — say a remembered phrase, of that player if one is given.

	public static LiteralArgumentBuilder<class_2168> mimicCommand() {
		return class_2170.method_9247("mimic")
				.executes(ctx -> mimic(ctx.getSource(), null))
				.then(class_2170.method_9244("player",
						class_2186.method_9305()).executes(ctx -> mimic(ctx.getSource(),
						class_2186.method_9315(ctx, "player").method_5667())));
	}

	private static int mimic(class_2168 src, UUID target) {
		ManiacBrain brain = ManiacManager.brain();
		String result = !available() ? "voice chat is not running"
				: brain == null ? "no active maniac"
				: brain.debugMimic(target);
		src.method_9226(() -> class_2561.method_43470(result), false);
		// Success is judged by the text the brain returns.
		return result.startsWith("says") ? 1 : 0;
	}

	// voices — list the remembered phrases; voices fake <player> — record a generated phrase for that player.

	public static LiteralArgumentBuilder<class_2168> voicesCommand() {
		return class_2170.method_9247("voices")
				.then(class_2170.method_9247("fake")
						.then(class_2170.method_9244("player",
								class_2186.method_9305()).executes(ctx -> {
							class_3222 player = class_2186.method_9315(ctx, "player");
							byte[][] packets = Mimicry.backend != null
									? Mimicry.backend.encode(fakeSpeech(player.method_5667().hashCode()))
									: null;
							if (packets == null) {
								ctx.getSource().method_9213(class_2561.method_43470("voice chat is not running"));
								return 0;
							}
							// The generated packets are stored as if the player had spoken them.
							VoiceMemory.inject(player.method_5667(), player.method_5820(), packets);
							ctx.getSource().method_9226(() -> class_2561.method_43470("fake phrase for " + player.method_5820()), false);
							return 1;
						})))
				.executes(ctx -> {
					StringBuilder sb = new StringBuilder(Mimicry.available()
							? "voices" : "voices (voice chat is not running)");
					Map<java.util.UUID, Integer> counts = VoiceMemory.counts();
					if (counts.isEmpty()) sb.append(": none recorded");
					// Locale.ROOT keeps the number format fixed.
					for (java.util.UUID id : counts.keySet()) {
						List<VoiceMemory.Phrase> phrases = VoiceMemory.of(id);
						int ms = 0;
						for (VoiceMemory.Phrase p : phrases) ms += p.lengthMs();
						sb.append(String.format(java.util.Locale.ROOT, "; %s: %d phrases, %.1f s",
								phrases.isEmpty() ? id : phrases.get(0).name(),
								phrases.size(), ms / 1000.0));
					}
					if (Mimicry.speaking()) sb.append("; speaking now");
					String result = sb.toString();
					ctx.getSource().method_9226(() -> class_2561.method_43470(result), false);
					JalvifenManiac.LOGGER.info("[mimic] {}", result);
					// The command result is the number of players with recordings.
					return counts.size();
				});
	}

	/**
	 * Synthesizes 80 frames of vowel-like speech for testing mimicry without a real recording.
	 *
	 * <p>The pitch is derived from ´voice´; syllables come from a sine envelope and the
	 * harmonics are shaped by two formants.
	 */
	private static short[][] fakeSpeech(int voice) {
		// 80 frames of 960 samples at 48000 Hz give 76800 samples, or 1.6 s of sound.
		final int rate = 48000;
		final int frames = 80;
		// floorMod keeps the pitch in 110..169 Hz even for a negative hash code: a voice of -7
		// maps to 53, so 163 Hz.
		double f0 = 110 + Math.floorMod(voice, 60);
		// Each syllable lasts 0.53 s; the envelope rises and falls once per syllable.
		double syllable = 0.53;
		short[][] out = new short[frames][960];
		double phase = 0;
		for (int i = 0; i < frames * 960; i++) {
			double t = i / (double) rate;
			double env = Math.max(0, Math.sin(Math.PI * ((t / syllable) % 1.0)));
			// Phase is accumulated rather than computed from t, so the 4% vibrato at 5 Hz changes
			// pitch without jumps in the waveform.
			phase += 2 * Math.PI * f0 * (1 + 0.04 * Math.sin(2 * Math.PI * 5 * t)) / rate;
			double s = 0;
			for (int harm = 1; harm <= 12; harm++) {
				double freq = harm * f0;
				// Harmonics near 650 Hz and 1150 Hz are boosted; the 0.05 floor keeps the other
				// harmonics faintly audible.
				double form = Math.exp(-Math.pow((freq - 650) / 220, 2))
						+ 0.6 * Math.exp(-Math.pow((freq - 1150) / 260, 2)) + 0.05;
				s += form * Math.sin(harm * phase) / harm;
			}
			// The sample is clamped before the cast, since a narrowing cast of an out-of-range
			// value would wrap around rather than saturate.
			out[i / 960][i % 960] = (short) Math.max(-32767,
					Math.min(32767, s * env * 9000));
		}
		return out;
	}
}
