package ru.jalvifen.maniac;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Voice chat plugin. Measures how loud each speaker is for the game's noise
 * and voice memory, reroutes what listeners hear according to
 * {@link Acoustics}, and relays PA speech through a static channel with the
 * {@link RadioVoice} filter.
 */
public final class VoiceNoise implements VoicechatPlugin {

    private VoicechatApi api;

    /** One Opus decoder per speaker. */
    private final Map<UUID, OpusDecoder> decoders = new ConcurrentHashMap<>();

    /**
     * Current utterance per speaker: { sum of dB, peak dB, number of frames }.
     */
    private final Map<UUID, double[]> utterances = new ConcurrentHashMap<>();

    /* === PA broadcasting === */

    private StaticAudioChannel pa;
    private OpusEncoder paEncoder;
    private UUID paSpeaker;
    private List<UUID> paTargets = List.of();
    private RadioVoice radio;
    private ScheduledFuture<?> squelch;

    /** Timer for the squelch tail after PA speech ends. */
    private final ScheduledExecutorService squelchTimer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "psih-pa-squelch");
        t.setDaemon(true);
        return t;
    });

    /**
     * Muffled copy of each speaker's latest frame, with the encoder and the
     * low-pass state ({@link #muffledFilters}) it was made with.
     */
    private final Map<UUID, byte[]> muffledFrames = new ConcurrentHashMap<>();
    private final Map<UUID, OpusEncoder> muffledEncoders = new ConcurrentHashMap<>();
    private final Map<UUID, float[]> muffledFilters = new ConcurrentHashMap<>();

    /** 48kHz mono, 20ms frame. */
    private static final int FRAME = 960;

    @Override
    public String getPluginId() { return "jalvifen_maniac"; }

    @Override
    public void initialize(VoicechatApi api) {
        this.api = api;
        JalvifenManiac.LOGGER.info("Voice chat found: doctors' voices are audible to the maniac");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onVoiceTo);
        registration.registerEvent(VoicechatServerStartedEvent.class,
                e -> SvcVoice.attach(e.getVoicechat()));
    }

    /**
     * Decodes each microphone frame, measures its level, feeds the voice
     * memory and noise, and for a speaker on the PA cancels the packet and
     * broadcasts it instead.
     */
    private void onMicrophone(MicrophonePacketEvent event) {
        // api is null until initialize runs, and frames before that are ignored.
        if (event.getSenderConnection() == null || api == null) return;
        UUID id = event.getSenderConnection().getPlayer().getUuid();
        byte[] opus = event.getPacket().getOpusEncodedData();

        // An empty packet marks the end of speech. Every per-speaker codec is closed here so the
        // next utterance starts with fresh state.
        if (opus == null || opus.length == 0) {
            // The speaker stopped talking: release the per-speaker state.
            OpusDecoder gone = decoders.remove(id);
            if (gone != null) gone.close();
            // A PA speaker who stops talking gets the squelch tail.
            if (id.equals(paSpeaker)) endPa();
            OpusEncoder enc = muffledEncoders.remove(id);
            if (enc != null) enc.close();
            muffledFilters.remove(id);
            muffledFrames.remove(id);
            VoiceMemory.end(id);
            double[] u = utterances.remove(id);
            if (u != null && u[2] > 0 && ManiacManager.config().debug) {
                JalvifenManiac.LOGGER.info("[voice] {} spoke {} ms: avg {} dB, peak {} dB",
                        event.getSenderConnection().getPlayer().getUuid(),
                        (long) (u[2] * VoiceMemory.FRAME_MS),
                        Math.round(u[0] / u[2]),
                        Math.round(u[1]));
            }
            return;
        }

        short[] pcm;
        try {
            // Opus decoding is stateful, which is why each speaker keeps a decoder of their own.
            pcm = decoders.computeIfAbsent(id, k -> api.createDecoder()).decode(opus);
        } catch (RuntimeException e) {
            // A bad packet only loses this frame.
            return;
        }
        if (pcm == null || pcm.length == 0) return;

        double rms = 0;
        for (short s : pcm) rms += (double) s * s;
        // The mean square of 16-bit samples is scaled to full scale. Example: an rms of 0.1 is -20
        // dB.
        rms = Math.sqrt(rms / pcm.length) / 32768.0;
        // The floor of 1e-6 puts digital silence at -120 dB instead of minus infinity.
        double db = 20 * Math.log10(Math.max(rms, 1e-6));

        // Group chat is not recorded.
        if (!event.getSenderConnection().isInGroup())
            VoiceMemory.frame(id, opus, event.getPacket().isWhispering(), (float) db);

        // These run for PA speakers too, before the PA check below.
        Acoustics.spoke(id);
        Acoustics.voiceRange = api.getVoiceChatDistance();

        muffle(id, pcm);

        // Level statistics for the debug log.
        double[] u = utterances.computeIfAbsent(id, k -> new double[] { 0, -200, 0 });
        u[0] += db;
        u[1] = Math.max(u[1], db);
        u[2]++;

        // Loudness between the quiet and shout thresholds, squared; whispers count less.
        ManiacConfig cfg = ManiacManager.config();
        // This assumes voiceShoutDb is above voiceQuietDb. Example: with quiet at -40 and shout at
        // -10, -25 dB gives a ratio of 0.5 and loud 0.25, or 0.1 when whispering.
        float ratio = (float) Math.max(0, Math.min(1, (db - cfg.voiceQuietDb) / (cfg.voiceShoutDb - cfg.voiceQuietDb)));
        float loud = ratio * ratio;
        if (event.getPacket().isWhispering()) loud *= 0.4f;
        PlayerNoise.onVoice(id, loud);

        // A speaker on the PA is heard only through the PA channel.
        if (SecurityPost.paLive(id)) {
            // Cancelling stops the normal proximity packet, so nearby players do not also hear the
            // PA speaker directly.
            event.cancel();
            broadcast(event.getVoicechat(), id, pcm);
        } else if (id.equals(paSpeaker)) {
            // Left the PA: play the squelch tail.
            endPa();
        }
    }

    /**
     * Keeps a low-pass filtered copy of the frame while any listener hears
     * the speaker muffled.
     */
    private void muffle(UUID speaker, short[] pcm) {
        Map<UUID, Acoustics.Hear> heard = Acoustics.heardFrom(speaker);
        boolean needed = false;
        if (heard != null) {
            for (Acoustics.Hear hear : heard.values())
                if (hear.muffled() && hear != Acoustics.Hear.NONE) needed = true;
        }
        if (!needed) {
            muffledFrames.remove(speaker);
            return;
        }

        // Two one-pole low-pass stages, state carried over between frames.
        float[] state = muffledFilters.computeIfAbsent(speaker, k -> new float[2]);
        short[] out = new short[pcm.length];
        // For a one-pole stage, alpha 0.088 at 48 kHz puts the cutoff near 700 Hz; two stages give
        // a steeper roll-off. The factor 1.15 restores some level and is clamped to 16 bits.
        float alpha = 0.088f;
        float l1 = state[0];
        float l2 = state[1];
        for (int i = 0; i < pcm.length; i++) {
            l1 += alpha * (pcm[i] - l1);
            l2 += alpha * (l1 - l2);
            out[i] = (short) Math.round(Math.max(-32768f, Math.min(32767f, l2 * 1.15f)));
        }
        // The state is saved so the next frame continues the filter without a click at the
        // boundary.
        state[0] = l1;
        state[1] = l2;
        try {
            // The encoder is per speaker and stateful, so each speaker's muffled frames form one
            // continuous stream.
            muffledFrames.put(speaker, muffledEncoders.computeIfAbsent(speaker, k -> api.createEncoder()).encode(out));
        } catch (RuntimeException e) {
            // Without a muffled frame, onVoiceTo falls back to the original audio.
            muffledFrames.remove(speaker);
        }
    }

    /**
     * Reroutes the voice for each listener as {@link Acoustics} says it is
     * heard: directly, from an apparent position (possibly muffled), or not at all.
     */
    private void onVoiceTo(EntitySoundPacketEvent event) {
        VoicechatConnection from = event.getSenderConnection();
        VoicechatConnection to = event.getReceiverConnection();
        if (from == null || to == null) return;
        // Group speech is left alone.
        if (from.isInGroup()) return;

        Map<UUID, Acoustics.Hear> heard = Acoustics.heardFrom(from.getPlayer().getUuid());
        if (heard == null) return;
        Acoustics.Hear hear = heard.get(to.getPlayer().getUuid());
        if (hear == null || hear == Acoustics.Hear.DIRECT) return;   // heard directly

        event.cancel();                            // we send our own packet instead
        // The packet is already cancelled, so NONE or a missing position means this listener hears
        // nothing.
        if (hear == Acoustics.Hear.NONE || hear.apparent() == null) return;

        // Resend from the apparent position, with a scaled range of at least two blocks.
        EntitySoundPacket packet = event.getPacket();
        // The muffled frame is the speaker's latest one and may be missing, in which case the
        // original data is sent.
        byte[] data = hear.muffled() ? muffledFrames.get(from.getPlayer().getUuid()) : null;
        event.getVoicechat().sendLocationalSoundPacketTo(to, packet.locationalSoundPacketBuilder()
                .position(api.createPosition(hear.apparent().field_1352, hear.apparent().field_1351,
                        hear.apparent().field_1350))
                .distance(Math.max(2f, packet.getDistance() * hear.scale()))
                .opusEncodedData(data != null ? data : packet.getOpusEncodedData())
                .build());
    }

    /* ---- PA broadcasting ---------------------------------------------------- */

    /**
     * Sends one frame, passed through the radio filter, to the PA listeners
     * over a static channel.
     */
    private synchronized void broadcast(VoicechatServerApi server, UUID speaker, short[] pcm) {
        SecurityPost.onPaSpeech();

        // The channel is recreated when it was closed.
        if (pa == null || pa.isClosed()) {
            // A new channel has no targets, so paTargets is reset to force them to be added again
            // below.
            pa = server.createStaticAudioChannel(UUID.randomUUID());
            paTargets = List.of();
        }
        if (pa == null) return;

        // Targets are reset only when the listeners change.
        List<UUID> targets = SecurityPost.paListeners();
        // The comparison is order-sensitive, so the same listeners in a different order also
        // rebuild the targets.
        if (!targets.equals(paTargets)) {
            pa.clearTargets();
            for (UUID id : targets) {
                VoicechatConnection c = server.getConnectionOf(id);
                if (c != null) pa.addTarget(c);
            }
            paTargets = targets;
        }

        // A pending tail is stopped so it does not interleave with live speech.
        if (squelch != null) { squelch.cancel(false); squelch = null; }
        // Encoder state must not carry over between speakers, so a new speaker gets a new encoder
        // and a new radio filter.
        if (!speaker.equals(paSpeaker) || paEncoder == null || paEncoder.isClosed()) {
            if (paEncoder != null) paEncoder.close();
            paEncoder = api.createEncoder();
            paSpeaker = speaker;
            radio = null;                           // new speaker, new radio
        }
        if (radio == null) radio = new RadioVoice(System.nanoTime());
        pa.send(paEncoder.encode(radio.voice(pcm)));
    }

    /**
     * Ends PA speech. After a speaker, nine frames of the radio tail
     * ({@link RadioVoice#tail}) are sent, one every 20 ms, then the channel is
     * flushed and the encoder reset.
     */
    private synchronized void endPa() {
        paSpeaker = null;
        RadioVoice finished = radio;
        radio = null;

        if (squelch != null) squelch.cancel(false);
        squelch = null;
        // No tail to play: just flush.
        if (finished == null || pa == null || pa.isClosed()
                || paEncoder == null || paEncoder.isClosed()) {
            if (pa != null && !pa.isClosed()) pa.flush();
            if (paEncoder != null && !paEncoder.isClosed()) paEncoder.resetState();
            return;
        }

        // These are one-element arrays because the lambda cannot assign locals. self lets the task
        // check it is still the current squelch.
        int[] sent = { 0 };
        ScheduledFuture<?>[] self = new ScheduledFuture[1];
        // The first tail frame goes out at once. Nine frames at 20 ms make a 180 ms tail, and the
        // tenth run flushes.
        squelch = self[0] = squelchTimer.scheduleAtFixedRate(() -> {
            synchronized (VoiceNoise.this) {
                // A newer broadcast or endPa replaces or clears squelch, and this stale task then
                // does nothing.
                if (squelch != self[0] || pa == null || pa.isClosed()
                        || paEncoder == null || paEncoder.isClosed()) return;
                try {
                    if (sent[0] < RadioVoice.TAIL_FRAMES) {
                        pa.send(paEncoder.encode(finished.tail(sent[0]++, FRAME)));
                        return;
                    }
                    // Tail done: flush the channel and reset the encoder.
                    pa.flush();
                    paEncoder.resetState();
                } catch (RuntimeException e) {
                    JalvifenManiac.LOGGER.warn("[pa] squelch frame failed", e);
                }
                // Reached after the flush or after a failure, so a failing tail stops instead of
                // repeating.
                squelch.cancel(false);
                squelch = null;
            }
        }, 0, VoiceMemory.FRAME_MS, TimeUnit.MILLISECONDS);
    }
}
