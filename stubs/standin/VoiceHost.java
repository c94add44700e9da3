// Stand-in for Simple Voice Chat's server and plugin manager: loads the `voicechat` plugins, sends voices to players in range.
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Loads the voicechat plugins once, keeps their handlers per event class, and serves as the voice
 * chat API they call. The speak command reads a 48 kHz mono 16-bit WAVE file, encodes it in
 * 960-sample frames paced 20 ms apart, and passes each frame through the microphone event, then
 * through a per-listener entity sound event for every other player in the same level within 48
 * blocks. Only packets addressed to the local player reach the VoiceClient. load must run before
 * the static server and client hooks, which do nothing while no host exists; after each speech the
 * frames heard, cancelled and resent are printed per listener.
 */
public final class VoiceHost implements VoicechatServerApi, EventRegistration {
	// Simple Voice Chat's default voice distance, in blocks.
	public static final double VOICE_DISTANCE = 48;

	enum Kind { ENTITY, LOCATIONAL, STATIC }

	private static volatile VoiceHost instance;

	private final List<VoicechatPlugin> plugins = new ArrayList<>();
	private final Map<Class<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();
	// Each player's microphone encoder, as their client keeps one.
	private final Map<UUID, OpusEncoder> microphones = new ConcurrentHashMap<>();
	// Packets plugins sent on themselves (sendLocationalSoundPacketTo), per speaker and listener.
	private final Map<UUID, Map<UUID, Integer>> resent = new ConcurrentHashMap<>();
	final VoiceClient client = new VoiceClient(this);
	private volatile MinecraftServer server;

	private VoiceHost() {
	}

	// As Simple Voice Chat's plugin manager: each `voicechat` entrypoint is created, initialized and asked
	// for its events, in the order fabric.mod.json lists them.
	public static synchronized void load(Loader loader) {
		if (instance != null) return;
		VoiceHost host = new VoiceHost();
		for (VoicechatPlugin plugin : loader.createEntrypoints("voicechat", VoicechatPlugin.class)) {
			plugin.initialize(host);
			plugin.registerEvents(host);
			host.plugins.add(plugin);
			System.out.println("[voice] plugin " + plugin.getPluginId() + " (" + plugin.getClass().getName() + ") loaded");
		}
		instance = host;
	}

	// The voice chat server starts with the game server.
	public static void serverStarted(MinecraftServer s) {
		VoiceHost host = instance;
		if (host == null) return;
		host.server = s;
		host.fire(VoicechatServerStartedEvent.class, new VoiceEvents.ServerStarted(host));
	}

	// The local client has joined: its voice chat starts.
	public static void clientStarted() {
		VoiceHost host = instance;
		if (host != null) host.client.start();
	}

	// The local client draws a frame: Simple Voice Chat's name tag renderer asks about each other player in its level.
	public static void nameTags(class_638 world, class_746 me) {
		VoiceHost host = instance;
		if (host != null) host.client.nameTags(world, me);
	}

	// The local client has left: its voice chat stops.
	public static void clientStopped() {
		VoiceHost host = instance;
		if (host != null) host.client.stop();
	}

	// ---- events

	@Override
	public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
		handlers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(onEvent);
	}

	// Handlers of that event class in the order registered, until one cancels; a failing handler is logged.
	@SuppressWarnings("unchecked")
	<T extends Event> boolean fire(Class<T> eventClass, T event) {
		for (Consumer<?> c : handlers.getOrDefault(eventClass, List.of())) {
			try {
				((Consumer<T>) c).accept(event);
			} catch (RuntimeException e) {
				System.out.println("[voice] a plugin failed on " + eventClass.getSimpleName() + ": " + e);
			}
			if (event.isCancelled()) break;
		}
		return event.isCancelled();
	}

	// ---- the API the plugins call

	@Override
	public OpusEncoder createEncoder() {
		return new VoiceOpus.Encoder();
	}

	@Override
	public OpusDecoder createDecoder() {
		return new VoiceOpus.Decoder();
	}

	@Override
	public Position createPosition(double x, double y, double z) {
		return new At(x, y, z);
	}

	@Override
	public ServerLevel fromServerLevel(Object serverLevel) {
		if (!(serverLevel instanceof class_3218 level)) throw new IllegalArgumentException("not a server level: " + serverLevel);
		return new Level(level);
	}

	/**
	 * Fixed at 48 blocks here, unlike Simple Voice Chat, which returns the voice distance set in
	 * its server config.
	 */
	@Override
	public double getVoiceChatDistance() {
		return VOICE_DISTANCE;
	}

	@Override
	public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
		return new VoiceChannel.Static(this, channelId);
	}

	@Override
	public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position initialPosition) {
		if (!(level instanceof Level l)) throw new IllegalArgumentException("not a level of this server: " + level);
		return new VoiceChannel.Locational(this, channelId, l.level(), initialPosition);
	}

	// Every online player is connected to voice chat; none is in a group (the host has no group commands).
	@Override
	public VoicechatConnection getConnectionOf(UUID playerUuid) {
		class_3222 p = online(playerUuid);
		return p == null ? null : new Connection(player(p));
	}

	@Override
	public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
		if (!(packet instanceof VoiceEvents.Locational l)) throw new IllegalArgumentException("not a packet of this host: " + packet);
		class_3222 to = online(connection.getPlayer().getUuid());
		if (to == null) return;
		if (l.data().length > 0) resent.computeIfAbsent(l.sender(), k -> new ConcurrentHashMap<>()).merge(to.method_5667(), 1, Integer::sum);
		deliver(to, Kind.LOCATIONAL, l.sender(), l.data());
	}

	record At(double getX, double getY, double getZ) implements Position {
	}

	record Level(class_3218 level) implements ServerLevel {
	}

	record Player(class_3222 player) implements ServerPlayer {
		@Override
		public UUID getUuid() {
			return player.method_5667();
		}
	}

	record Connection(Player getPlayer) implements VoicechatConnection {
		@Override
		public boolean isInGroup() {
			return false;
		}
	}

	// ---- players

	Player player(class_3222 p) {
		return new Player(p);
	}

	boolean running() {
		MinecraftServer s = server;
		return s != null && s.method_3806();
	}

	// The online players, copied from the server's list (the voice threads are not the server thread).
	List<class_3222> players() {
		MinecraftServer s = server;
		if (s == null) return List.of();
		while (true) {
			try {
				return new ArrayList<>(s.method_3760().method_14571());
			} catch (ConcurrentModificationException e) {
				Thread.onSpinWait();
			}
		}
	}

	class_3222 online(UUID id) {
		for (class_3222 p : players()) {
			if (p.method_5667().equals(id)) return p;
		}
		return null;
	}

	// The player whose client runs here: the first to join.
	class_3222 localPlayer() {
		return Launcher.localPlayer();
	}

	// A packet reaches a player's client; only the local client is here to play it.
	void deliver(class_3222 to, Kind kind, UUID source, byte[] data) {
		class_3222 local = localPlayer();
		if (local != null && local.method_5667().equals(to.method_5667())) client.receive(kind, source, data);
	}

	// ---- `player <name> speak <wav>`: what the player's client sends while they talk

	public static void speak(String name, String file) {
		VoiceHost host = instance;
		if (host == null || !host.running()) throw new IllegalStateException("speak: voice chat is not running");
		MinecraftServer s = host.server;
		class_3222 speaker = s.method_3760().method_14566(name);
		if (speaker == null) throw new IllegalArgumentException("speak: no player named " + name + " is online");
		short[] pcm = readWav(Path.of(file));
		host.talk(speaker, pcm, Path.of(file).getFileName().toString());
	}

	// Frames of 960 samples, one every 20 ms as a client sends them, then the empty packet that ends the speech.
	void talk(class_3222 speaker, short[] pcm, String what) {
		int frames = (pcm.length + VoiceOpus.FRAME_SIZE - 1) / VoiceOpus.FRAME_SIZE;
		if (frames == 0) throw new IllegalArgumentException("speak: " + what + " holds no samples");
		OpusEncoder mic = microphones.computeIfAbsent(speaker.method_5667(), k -> createEncoder());
		Connection from = new Connection(player(speaker));
		Map<String, int[]> heard = new LinkedHashMap<>();
		resent.remove(speaker.method_5667());
		int taken = 0;
		int smallest = Integer.MAX_VALUE;
		int largest = 0;
		long start = System.nanoTime();
		for (int i = 0; i < frames; i++) {
			pace(start, i);
			short[] frame = new short[VoiceOpus.FRAME_SIZE];
			System.arraycopy(pcm, i * VoiceOpus.FRAME_SIZE, frame, 0, Math.min(VoiceOpus.FRAME_SIZE, pcm.length - i * VoiceOpus.FRAME_SIZE));
			byte[] opus = mic.encode(frame);
			smallest = Math.min(smallest, opus.length);
			largest = Math.max(largest, opus.length);
			if (!microphone(speaker, from, opus, heard)) taken++;
		}
		pace(start, frames);
		microphone(speaker, from, new byte[0], heard);
		mic.resetState();
		client.sync();

		System.out.println(String.format(Locale.ROOT, "[voice] %s spoke %s: %.2f s, %d frames (Opus %d-%d bytes)",
			speaker.method_5820(), what, pcm.length / (double) VoiceOpus.SAMPLE_RATE, frames, smallest, largest));
		if (taken > 0) System.out.println("[voice] " + speaker.method_5820() + ": " + taken + " frames taken by plugins, not sent to players nearby");
		Map<UUID, Integer> others = resent.getOrDefault(speaker.method_5667(), Map.of());
		if (heard.isEmpty() && taken < frames) System.out.println("[voice] " + speaker.method_5820() + ": nobody within " + (int) VOICE_DISTANCE + " blocks");
		for (class_3222 p : players()) {
			int[] n = heard.get(p.method_5820());
			if (n == null) continue;
			System.out.println("[voice] " + p.method_5820() + " <- " + speaker.method_5820() + ": " + n[0] + " frames heard directly, "
				+ n[1] + " cancelled by plugins, " + others.getOrDefault(p.method_5667(), 0) + " sent on by plugins");
		}
	}

	private static void pace(long start, int frame) {
		long wait = start + frame * 20_000_000L - System.nanoTime();
		if (wait <= 0) return;
		try {
			Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("speak: interrupted");
		}
	}

	// One microphone packet: the plugins see it first; unless one cancels it, each other player in voice range
	// gets it as an entity sound, which plugins may cancel per listener. False when the packet was taken.
	private boolean microphone(class_3222 speaker, Connection from, byte[] opus, Map<String, int[]> heard) {
		VoiceEvents.MicEvent mic = new VoiceEvents.MicEvent(this, from, new VoiceEvents.Mic(opus, false));
		if (fire(MicrophonePacketEvent.class, mic)) return false;
		for (class_3222 p : players()) {
			if (p == speaker || p.method_51469() != speaker.method_51469()) continue;
			if (p.method_19538().method_1022(speaker.method_19538()) > VOICE_DISTANCE) continue;
			VoiceEvents.EntitySound packet = new VoiceEvents.EntitySound(speaker.method_5667(), speaker.method_5667(), opus,
				(float) VOICE_DISTANCE, false);
			VoiceEvents.EntitySoundEvent event = new VoiceEvents.EntitySoundEvent(this, from, new Connection(player(p)), packet);
			boolean withheld = fire(EntitySoundPacketEvent.class, event);
			int[] n = heard.computeIfAbsent(p.method_5820(), k -> new int[2]);
			if (opus.length > 0) n[withheld ? 1 : 0]++;
			if (!withheld) deliver(p, Kind.ENTITY, speaker.method_5667(), opus);
		}
		return true;
	}

	// 48 kHz mono 16-bit PCM from a RIFF WAVE file.
	static short[] readWav(Path file) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file);
		} catch (IOException e) {
			throw new IllegalArgumentException("speak: cannot read " + file + ": " + e.getMessage());
		}
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
			throw new IllegalArgumentException("speak: " + file + " is not a WAVE file");
		int format = -1, channels = 0, rate = 0, bits = 0;
		int pos = 12;
		while (pos + 8 <= bytes.length) {
			int id = b.getInt(pos);
			long size = b.getInt(pos + 4) & 0xffffffffL;
			int body = pos + 8;
			if (id == 0x20746d66 && size >= 16) {
				format = b.getShort(body) & 0xffff;
				channels = b.getShort(body + 2);
				rate = b.getInt(body + 4);
				bits = b.getShort(body + 14);
				// WAVE_FORMAT_EXTENSIBLE: the sub-format's first two bytes are the format code.
				if (format == 0xfffe && size >= 26) format = b.getShort(body + 24) & 0xffff;
			} else if (id == 0x61746164) {
				if (format != 1 || channels != 1 || rate != VoiceOpus.SAMPLE_RATE || bits != 16)
					throw new IllegalArgumentException(String.format(Locale.ROOT,
						"speak: %s is %s, %d channel(s), %d Hz, %d bits; voice chat takes 48000 Hz mono 16-bit PCM (sox in.wav -r 48000 -c 1 -b 16 out.wav)",
						file, format == 1 ? "PCM" : "format " + format, channels, rate, bits));
				int n = (int) Math.min(size, bytes.length - body) / 2;
				short[] pcm = new short[n];
				for (int i = 0; i < n; i++) pcm[i] = b.getShort(body + 2 * i);
				return pcm;
			}
			pos = body + (int) Math.min(size + (size & 1), Integer.MAX_VALUE - body);
		}
		throw new IllegalArgumentException("speak: " + file + " has no data chunk");
	}
}
