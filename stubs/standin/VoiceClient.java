// Stand-in for Simple Voice Chat's client on the local player: decodes what reaches it, lets plugins change it, prints what it played.
package standin;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import net.minecraft.class_3222;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;

final class VoiceClient {
	private final VoiceHost host;
	// One stream per source (a speaker or a channel), with its own decoder, until the stream ends.
	private final Map<UUID, Stream> streams = new HashMap<>();
	// The players whose name tag icon is hidden, on the client thread.
	private final Set<UUID> iconHidden = new HashSet<>();
	private boolean started;
	private long device;
	private long context;

	VoiceClient(VoiceHost host) {
		this.host = host;
	}

	private static final class Stream {
		final VoiceHost.Kind kind;
		final VoiceOpus.Decoder decoder = new VoiceOpus.Decoder();
		int frames;
		int altered;
		double energyIn;
		double energyOut;

		Stream(VoiceHost.Kind kind) {
			this.kind = kind;
		}
	}

	// Packets reach the client over the network: the sender goes on at once, the client plays them in order
	// on its own audio thread.
	private final ExecutorService audio = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Voice client");
		t.setDaemon(true);
		return t;
	});

	void receive(VoiceHost.Kind kind, UUID source, byte[] data) {
		audio.execute(() -> {
			try {
				play(kind, source, data);
			} catch (RuntimeException e) {
				System.out.println("[client] voice packet from " + source + " failed: " + e);
			}
		});
	}

	// Returns once every packet sent so far has been played.
	void sync() {
		try {
			audio.submit(() -> {
			}).get(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException | TimeoutException e) {
			throw new IllegalStateException("the voice client did not catch up", e);
		}
	}

	// One packet for the local player; empty data ends the source's stream.
	private void play(VoiceHost.Kind kind, UUID source, byte[] data) {
		if (data.length == 0) {
			end(source);
			return;
		}
		Stream s = streams.computeIfAbsent(source, k -> new Stream(kind));
		short[] pcm = s.decoder.decode(data);
		VoiceEvents.Receive event = switch (kind) {
			case ENTITY -> new VoiceEvents.ReceiveEntity(source, pcm);
			case LOCATIONAL -> new VoiceEvents.ReceiveLocational(source, pcm);
			case STATIC -> new VoiceEvents.ReceiveStatic(source, pcm);
		};
		switch (kind) {
			case ENTITY -> host.fire(ClientReceiveSoundEvent.EntitySound.class, (ClientReceiveSoundEvent.EntitySound) event);
			case LOCATIONAL -> host.fire(ClientReceiveSoundEvent.LocationalSound.class, (ClientReceiveSoundEvent.LocationalSound) event);
			case STATIC -> host.fire(ClientReceiveSoundEvent.StaticSound.class, (ClientReceiveSoundEvent.StaticSound) event);
		}
		// Unlike Simple Voice Chat, which plays the possibly plugin-changed audio through OpenAL,
		// this stub never plays it: it only compares it with the decoded frame and adds up the
		// energy of both for the printed summary.
		short[] played = event.getRawAudio();
		if (played == null) played = new short[0];
		s.frames++;
		if (!java.util.Arrays.equals(played, pcm)) s.altered++;
		s.energyIn += energy(pcm);
		s.energyOut += energy(played);
	}

	private void end(UUID source) {
		Stream s = streams.remove(source);
		if (s == null) return;
		s.decoder.close();
		class_3222 speaker = host.online(source);
		String from = speaker != null ? speaker.method_5820() : "channel " + source.toString().substring(0, 8);
		double samples = s.frames * (double) VoiceOpus.FRAME_SIZE;
		System.out.println(String.format(Locale.ROOT, "[client] %s played %s voice from %s: %d frames, %d changed by plugins (level %.1f dB in, %.1f dB out)",
			host.localPlayer() != null ? host.localPlayer().method_5820() : "client", s.kind.name().toLowerCase(Locale.ROOT), from,
			s.frames, s.altered, db(s.energyIn / samples), db(s.energyOut / samples)));
	}

	private static double energy(short[] pcm) {
		double e = 0;
		for (short v : pcm) e += (double) v * v;
		return e;
	}

	private static double db(double meanSquare) {
		return 20 * Math.log10(Math.max(Math.sqrt(meanSquare) / 32768.0, 1e-6));
	}

	// The client's voice chat opens its OpenAL device as it connects (the local player joins).
	synchronized void start() {
		if (started) return;
		started = true;
		device = openDevice();
		host.fire(CreateOpenALContextEvent.class, new VoiceEvents.OpenALContext(device));
	}

	// ... and closes it, with the streams still open, as it disconnects.
	synchronized void stop() {
		if (!started) return;
		started = false;
		sync();
		audio.execute(() -> {
			for (Stream s : streams.values()) s.decoder.close();
			streams.clear();
		});
		sync();
		try {
			if (context != 0) ALC10.alcDestroyContext(context);
			if (device != 0) ALC10.alcCloseDevice(device);
		} catch (LinkageError | RuntimeException e) {
			System.out.println("[client] voice chat: closing OpenAL failed: " + e);
		}
		context = 0;
		device = 0;
	}

	// The default output device as Simple Voice Chat opens it; without a sound card, an OpenAL Soft loopback
	// device (it renders into memory); 0 when OpenAL's native library can't be loaded here.
	private long openDevice() {
		try {
			long d = ALC10.alcOpenDevice((ByteBuffer) null);
			String how = "default output";
			if (d == 0) {
				d = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
				how = "loopback (no sound card)";
				if (d != 0) context = ALC10.alcCreateContext(d, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_MONO_SOFT,
					SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT, ALC10.ALC_FREQUENCY, VoiceOpus.SAMPLE_RATE, 0});
			} else {
				context = ALC10.alcCreateContext(d, (int[]) null);
			}
			if (d == 0) {
				System.out.println("[client] voice chat: no OpenAL device could be opened; the context event gets device 0");
			} else {
				System.out.println("[client] voice chat: OpenAL device " + ALC10.alcGetString(d, ALC10.ALC_DEVICE_SPECIFIER) + ", " + how
					+ (context == 0 ? ", no context" : ""));
			}
			return d;
		} catch (LinkageError | RuntimeException e) {
			System.out.println("[client] voice chat: OpenAL can't be loaded here (" + e.getClass().getSimpleName() + ": "
				+ e.getMessage() + "); the context event gets device 0");
			return 0;
		}
	}

	// As each other player's name tag is drawn (a plugin's client-side copies too): whether the voice icon goes
	// beside it. A hidden icon is printed once per entity while it stays in the level.
	void nameTags(class_638 world, class_746 me) {
		Set<UUID> here = new HashSet<>();
		for (class_742 p : world.method_18456()) {
			if (p == me) continue;
			here.add(p.method_5667());
			if (host.fire(NameTagIconRenderEvent.class, new VoiceEvents.NameTagIcon(p.method_5667())) && iconHidden.add(p.method_5667())) {
				System.out.println("[voice] name tag icon hidden over " + p.method_5477().getString() + " (entity " + p.method_5628() + ")");
			}
		}
		iconHidden.retainAll(here);
	}
}
