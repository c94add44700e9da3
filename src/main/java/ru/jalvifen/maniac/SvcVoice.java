package ru.jalvifen.maniac;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_243;

/**
 * Voice-chat backend: plays recorded phrases through Simple Voice Chat in realtime.
 */
final class SvcVoice implements Mimicry.Backend {
    private static final int FRAME_SAMPLES = 960; // 20 ms @ 48 kHz
    /** How far the sender may fall behind before it skips ahead instead of catching up. */
    private static final int MAX_LAG_SLOTS = 10;

    /** A phrase decoded and re-encoded, ready for the wire. */
    private record Prepared(byte[][] plain, byte[][] muffled, float distance) {}

    private final VoicechatServerApi api;
    /** One thread drives all playback, so channels are only ever touched here. */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "psih-maniac-voice");
        // Daemon, so the timer never keeps the JVM alive.
        t.setDaemon(true);
        return t;
    });

    // All of these are owned by the timer thread.
    private Prepared current;
    private long startedAt;
    private int sent;
    private final Map<UUID, LocationalAudioChannel> channels = new HashMap<>();

    /** Also read and written outside the timer thread. */
    private volatile boolean playing;

    private SvcVoice(VoicechatServerApi api) {
        this.api = api;
        // Ticks once per 20 ms frame.
        timer.scheduleAtFixedRate(this::frame, VoiceMemory.FRAME_MS, VoiceMemory.FRAME_MS, TimeUnit.MILLISECONDS);
    }

    static void attach(VoicechatServerApi api) {
        // A null api keeps the current backend.
        if (api == null) return;
        // Don't leave two timers behind.
        Mimicry.Backend old = Mimicry.backend;
        // Stops the old timer so two never drive playback at once.
        if (old instanceof SvcVoice s) s.timer.shutdownNow();
        Mimicry.backend = new SvcVoice(api);
        JalvifenManiac.LOGGER.info("Voice chat started: the maniac can speak in overheard voices");
    }

    @Override
    public void play(VoiceMemory.Phrase phrase, boolean clean) {
        // Set before queuing so playing() reports true at once. It is reset below if nothing was
        // prepared.
        playing = true;
        timer.execute(() -> {
            try {
                // Flushes and drops the previous phrase's channels before the new one starts.
                end();
                current = prepare(phrase, clean);
                startedAt = System.nanoTime();
                sent = 0;
                if (current == null) playing = false;
            } catch (RuntimeException e) {
                JalvifenManiac.LOGGER.warn("[mimic] could not prepare a phrase", e);
                finish();
            }
        });
    }

    /**
     * One stateful encoder over the whole phrase, so the packets flow as one stream.
     */
    @Override
    public byte[][] encode(short[][] pcm) {
        OpusEncoder enc = api.createEncoder();
        try {
            byte[][] out = new byte[pcm.length][];
            for (int i = 0; i < pcm.length; i++) out[i] = enc.encode(pcm[i]);
            return out;
        } finally {
            // Closed even when an encode throws.
            enc.close();
        }
    }

    @Override
    public void stop() {
        // Cleared at once, so playing() is false before the timer thread gets to finish.
        playing = false;
        timer.execute(this::finish);
    }

    @Override
    public boolean playing() {
        return playing;
    }

    // ---------------------------------------------------------------- on the timer thread

    /**
     * Decodes the captured speech once and lays it onto fixed 20 ms slots; a slot
     * without a usable frame becomes silence.
     */
    private Prepared prepare(VoiceMemory.Phrase phrase, boolean clean) {
        OpusDecoder decoder = api.createDecoder();
        OpusEncoder plainEnc = api.createEncoder();
        OpusEncoder muffledEnc = api.createEncoder();
        try {
            int slots = phrase.slots();
            short[][] pcm = new short[slots][];
            byte[][] original = new byte[slots][]; // the player's own packets, where untouched
            for (int i = 0; i < phrase.frames().length; i++) {
                int slot = phrase.at()[i];
                // Out-of-range slots are dropped. If two frames share a slot, the later one wins.
                if (slot < 0 || slot >= slots) continue;
                original[slot] = phrase.frames()[i];
                try {
                    pcm[slot] = decoder.decode(phrase.frames()[i]);
                } catch (RuntimeException e) {
                    pcm[slot] = null; // a bad frame is a short pause, not a dead phrase
                }
            }

            short[] silence = new short[FRAME_SAMPLES];
            byte[] silentFrame = null;

            // Decibels to a linear factor: +6 dB gives about 2.0, -6 dB about 0.5.
            float gain = (float) Math.pow(10.0, phrase.gainDb() / 20.0);
            // Below 1.5 dB the level is left alone, so clean phrases can reuse the recorded
            // packets.
            boolean level = Math.abs(phrase.gainDb()) >= 1.5f;

            byte[][] plain = new byte[slots][];
            byte[][] muffled = new byte[slots][];
            float[] door = new float[2];
            float[] warp = new float[1];

            for (int i = 0; i < slots; i++) {
                // Silence is one shared array. The identity check below relies on it to skip gain
                // on empty slots.
                short[] frame = (pcm[i] == null || pcm[i].length == 0) ? silence : pcm[i];

                if (level && frame != silence) frame = gain(frame, gain);

                if (clean) {
                    // Recorded packets go out as they are unless the level changes;
                    // missing frames become encoded silence.
                    if (original[i] != null && pcm[i] != null) {
                        // A packet whose decode failed is not reused. It falls to encoded silence.
                        plain[i] = level ? plainEnc.encode(frame) : original[i];
                    } else {
                        // Silence is encoded once, on first need, and the same packet fills every
                        // empty slot.
                        if (silentFrame == null) silentFrame = plainEnc.encode(silence);
                        plain[i] = silentFrame;
                    }
                } else {
                    // Not clean: send a warped version of the frame.
                    plain[i] = plainEnc.encode(warp(frame, i, warp));
                }
                // The muffled stream is built for every slot, clean or not, and the filter state
                // carries across slots.
                muffled[i] = muffledEnc.encode(door(frame, door));
            }

            // A whisper carries half the configured voice range.
            float distance = (float) Acoustics.voiceRange * (phrase.whispered() ? 0.5f : 1f);
            return new Prepared(plain, muffled, distance);
        } finally {
            decoder.close();
            plainEnc.close();
            muffledEnc.close();
        }
    }

    /**
     * Applies the gain with soft (tanh) clipping.
     */
    private static short[] gain(short[] pcm, float g) {
        short[] out = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Soft clip: 16384 at gain 2 gives tanh(1.0) * 32767, about 24955, instead of
            // overflowing.
            out[i] = (short) Math.round(Short.MAX_VALUE * Math.tanh(pcm[i] * g / (double) Short.MAX_VALUE));
        }
        return out;
    }

    /**
     * Low-pass with a slow 5.3 Hz tremolo; the phase follows the slot, so it stays
     * continuous across frames.
     */
    private static short[] warp(short[] pcm, int slot, float[] state) {
        short[] out = new short[pcm.length];
        float lp = state[0];
        float a = 0.35f;
        for (int i = 0; i < pcm.length; i++) {
            // Time comes from the absolute slot, so the tremolo does not restart each frame.
            double t = (slot * (double) FRAME_SAMPLES + i) / 48000.0;
            // Tremolo swings between 0.7 and 1.0.
            float g = (float) (0.85 + 0.15 * Math.sin(2 * Math.PI * 5.3 * t));
            lp += a * (pcm[i] - lp);
            out[i] = (short) Math.round(Math.max(-32768, Math.min(32767, lp * g * 0.95f)));
        }
        state[0] = lp;
        return out;
    }

    /** A two-pole low-pass for speech heard through a door. */
    private static short[] door(short[] pcm, float[] state) {
        short[] out = new short[pcm.length];
        // Two chained one-pole stages with the same coefficient. The output is then boosted by
        // 1.15 and clamped to the short range.
        float a = 0.088f;
        float s1 = state[0], s2 = state[1];
        for (int i = 0; i < pcm.length; i++) {
            s1 += a * (pcm[i] - s1);
            s2 += a * (s1 - s2);
            out[i] = (short) Math.round(Math.max(-32768, Math.min(32767, s2 * 1.15f)));
        }
        state[0] = s1;
        state[1] = s2;
        return out;
    }

    /**
     * Slot due now comes from elapsed time divided by 20,000,000 ns (960 * 1,000,000 / 48); the +1
     * makes slot 0 due on the first tick. After a skip-ahead, sent becomes due - 1, so only one
     * frame goes out.
     */
    private void frame() {
        Prepared p = current;
        if (p == null) return;
        try {
            Mimicry.Ears ears = Mimicry.ears;
            // stop() or missing ears ends the phrase on the next tick.
            if (!playing || ears == null) {
                finish();
                return;
            }

            // Work out which slot we *should* be on, from the wall clock.
            int due = (int) ((System.nanoTime() - startedAt) / (FRAME_SAMPLES * 1_000_000L / 48)) + 1;
            // If we've fallen far behind, skip ahead instead of sending a burst of frames.
            if (due - sent > MAX_LAG_SLOTS) sent = due - 1;

            // Clamped to the phrase length so a late tick never reads past the last slot.
            int last = Math.min(due, p.plain().length);
            while (sent < last) {
                send(p, sent, ears);
                sent++;
            }

            // All slots sent: channels are flushed and playing drops to false.
            if (sent >= p.plain().length) finish();
        } catch (RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[mimic] voice frame failed", e);
            finish();
        }
    }

    private void send(Prepared p, int slot, Mimicry.Ears ears) {
        ServerLevel level = api.fromServerLevel(ears.level());
        for (Map.Entry<UUID, Acoustics.Hear> e : ears.heard().entrySet()) {
            Acoustics.Hear h = e.getValue();
            if (h == Acoustics.Hear.NONE) continue;
            // A non-direct hearing with no apparent position falls back to the mouth.
            boolean direct = h == Acoustics.Hear.DIRECT || h.apparent() == null;
            class_243 at = direct ? ears.mouth() : h.apparent();
            // Heard indirectly: from the apparent position, at a scaled range.
            float distance = direct ? p.distance() : Math.max(2f, p.distance() * h.scale());
            // Direct listeners always get the plain stream.
            byte[] data = (direct || !h.muffled()) ? p.plain()[slot] : p.muffled()[slot];
            out(e.getKey(), level, at, distance, data);
        }
        // Spectators hear it directly from the mouth.
        for (UUID spectator : ears.direct()) out(spectator, level, ears.mouth(), p.distance(), p.plain()[slot]);
    }

    private void out(UUID listener, ServerLevel level, class_243 at, float distance, byte[] data) {
        LocationalAudioChannel c = channels.get(listener);
        Position pos = api.createPosition(at.field_1352, at.field_1351, at.field_1350);
        if (c == null || c.isClosed()) {
            // Each listener gets a channel with a random id, filtered so only they hear it.
            c = api.createLocationalAudioChannel(UUID.randomUUID(), level, pos);
            // If no channel could be made, this listener misses the frame.
            if (c == null) return;
            // Only this listener may hear this channel.
            c.setFilter(player -> player.getUuid().equals(listener));
            channels.put(listener, c);
        } else {
            c.updateLocation(pos);
        }
        c.setDistance(distance);
        c.send(data);
    }

    private void end() {
        // Flush what is still buffered before dropping the channels.
        for (LocationalAudioChannel c : channels.values()) {
            // A failing flush must not stop the others or the clearing below.
            try { c.flush(); } catch (RuntimeException ignored) { }
        }
        channels.clear();
        current = null;
    }

    private void finish() {
        end();
        playing = false;
    }
}
