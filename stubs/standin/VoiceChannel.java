// Stand-in for Simple Voice Chat's audio channels: each frame goes to the players it reaches; a flush prints frames per listener.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

abstract class VoiceChannel implements AudioChannel {
	final VoiceHost host;
	final UUID id;
	private volatile Predicate<ServerPlayer> filter;
	// Frames sent since the last flush, in all and per listener (by name).
	private int frames;
	private final Map<String, Integer> perListener = new LinkedHashMap<>();
	private final Set<UUID> reached = new LinkedHashSet<>();

	VoiceChannel(VoiceHost host, UUID id) {
		this.host = host;
		this.id = id;
	}

	// The players this channel's sound reaches now, before the filter.
	abstract List<class_3222> audience();

	abstract VoiceHost.Kind kind();

	abstract String describe();

	@Override
	public synchronized void send(byte[] opusData) {
		if (isClosed()) return;
		if (opusData == null || opusData.length == 0) throw new IllegalArgumentException("no Opus data to send");
		frames++;
		Predicate<ServerPlayer> f = filter;
		for (class_3222 p : audience()) {
			if (f != null && !f.test(host.player(p))) continue;
			perListener.merge(p.method_5820(), 1, Integer::sum);
			reached.add(p.method_5667());
			host.deliver(p, kind(), id, opusData);
		}
	}

	// Ends the stream: listeners' clients close it, and what was sent since the last flush is printed.
	@Override
	public synchronized void flush() {
		for (UUID listener : reached) {
			class_3222 p = host.online(listener);
			if (p != null) host.deliver(p, kind(), id, new byte[0]);
		}
		// Simple Voice Chat keeps no frame counts and prints nothing on flush; this per-listener
		// summary on standard output, and its reset below, belong to this stub only.
		if (frames > 0) {
			StringBuilder sb = new StringBuilder("[voice] ").append(describe()).append(" sent ").append(frames).append(" frames");
			if (perListener.isEmpty()) sb.append(", heard by nobody");
			perListener.forEach((name, n) -> sb.append("; ").append(name).append(": ").append(n).append(" frames"));
			System.out.println(sb);
		}
		frames = 0;
		perListener.clear();
		reached.clear();
	}

	// Channels stop with the voice chat server.
	@Override
	public boolean isClosed() {
		return !host.running();
	}

	@Override
	public void setFilter(Predicate<ServerPlayer> filter) {
		this.filter = filter;
	}

	String shortId() {
		return id.toString().substring(0, 8);
	}

	static final class Locational extends VoiceChannel implements LocationalAudioChannel {
		private final class_3218 level;
		private volatile Position position;
		private volatile float distance;

		Locational(VoiceHost host, UUID id, class_3218 level, Position position) {
			super(host, id);
			this.level = level;
			this.position = position;
			this.distance = (float) VoiceHost.VOICE_DISTANCE;
		}

		// Players of the channel's level within its distance of its position.
		@Override
		List<class_3222> audience() {
			Position at = position;
			class_243 pos = new class_243(at.getX(), at.getY(), at.getZ());
			List<class_3222> out = new ArrayList<>();
			for (class_3222 p : host.players()) {
				if (p.method_51469() == level && p.method_19538().method_1022(pos) <= distance) out.add(p);
			}
			return out;
		}

		@Override
		VoiceHost.Kind kind() {
			return VoiceHost.Kind.LOCATIONAL;
		}

		@Override
		String describe() {
			Position at = position;
			return String.format(Locale.ROOT, "locational channel %s at %.1f %.1f %.1f (range %.1f)",
				shortId(), at.getX(), at.getY(), at.getZ(), distance);
		}

		@Override
		public void updateLocation(Position position) {
			if (position == null) throw new IllegalArgumentException("no position");
			this.position = position;
		}

		@Override
		public void setDistance(float distance) {
			this.distance = distance;
		}
	}

	static final class Static extends VoiceChannel implements StaticAudioChannel {
		private final Set<UUID> targets = new LinkedHashSet<>();

		Static(VoiceHost host, UUID id) {
			super(host, id);
		}

		// The targets that are online, wherever they are.
		@Override
		synchronized List<class_3222> audience() {
			List<class_3222> out = new ArrayList<>();
			for (UUID id : targets) {
				class_3222 p = host.online(id);
				if (p != null) out.add(p);
			}
			return out;
		}

		@Override
		VoiceHost.Kind kind() {
			return VoiceHost.Kind.STATIC;
		}

		@Override
		String describe() {
			return "static channel " + shortId();
		}

		@Override
		public synchronized void addTarget(VoicechatConnection connection) {
			targets.add(connection.getPlayer().getUuid());
		}

		@Override
		public synchronized void clearTargets() {
			targets.clear();
		}
	}
}
