/*
 * Distorts incoming voice-chat audio on the client. Each received sound event goes through
 * onVoice, which keeps one Warp per sound id in a shared map and replaces the event's raw samples
 * with the warped output. Warp is a streaming processor, so its buffers carry over between packets
 * from the same sender and reset after a pause in the stream. Strength is read from
 * Delusions.voice on every packet; at zero a Warp keeps running until it has faded back to the dry
 * signal, and only then is it dropped. The plugin also hides the voice icon over entities in
 * Delusions.fakeIds and forwards the OpenAL device handle to VoiceDevice.opened.
 */
package ru.jalvifen.maniac;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

/**
 * Плагин voicechat: искажает принятые голоса по силе бреда
 * ({@link Delusions#voice}), прячет значок голоса над фальшивыми
 * игроками и сообщает об открытии устройства OpenAL.
 */
public final class VoiceWarp implements VoicechatPlugin {

    /**
     * Keyed by the event id; an entry lives only while its Warp is distorting or still fading out,
     * as decided in onVoice.
     */
    private static final Map<UUID, Warp> warps = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "jalvifen_delirium";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Entity, locational and static sounds share one handler, so distortion does not depend on
        // how the sound is positioned.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onVoice);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, this::onVoice);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::onVoice);
        registration.registerEvent(NameTagIconRenderEvent.class,
                e -> {
                    if (Delusions.fakeIds.contains(e.getEntityId())) {
                        e.cancel();
                    }
                });
        registration.registerEvent(CreateOpenALContextEvent.class,
                e -> {
                    // Read once into a local so the null check and the call see the same value
                    // even if the field is replaced meanwhile.
                    LongConsumer opened = VoiceDevice.opened;
                    if (opened != null) {
                        opened.accept(e.getDevice());
                    }
                });
    }

    private void onVoice(ClientReceiveSoundEvent event) {
        float voice = Delusions.voice;
        UUID id = event.getId();
        Warp warp = warps.get(id);
        // Nothing to apply and no tail still fading: the packet is left unchanged and a finished
        // Warp is removed, so the next distortion starts from fresh state.
        if (voice <= 0f && (warp == null || warp.idle())) {
            if (warp != null) {
                warps.remove(id);
            }
            return;
        }
        short[] pcm = event.getRawAudio();
        // Empty or missing packets are skipped before a Warp is created, so they never add a map
        // entry.
        if (pcm == null || pcm.length == 0) {
            return;
        }
        if (warp == null) {
            warp = new Warp();
            warps.put(id, warp);
        }
        // Wall-clock milliseconds let process notice pauses between packets.
        event.setRawAudio(warp.process(pcm, voice, System.currentTimeMillis()));
    }

    /**
     * WSOLA: кольцевой буфер истории голоса, два перекрывающихся грейна,
     * начало нового грейна подстраивается по корреляции со старым.
     * Глубина искажения плавно догоняет цель, лоу-пасс глушит верхи.
     */
    static final class Warp {
        /**
         * A power of two, so MASK turns the running sample counter into a ring index with one AND,
         * negative positions included.
         */
        private static final int SIZE = 32768;                 // ~0,68 с истории
        private static final int MASK = SIZE - 1;
        static final int GRAIN = 1536;                         // 32 мс
        /**
         * 768 samples: a new grain starts every HOP while the previous one is in its second half.
         */
        static final int HOP = GRAIN / 2;
        /**
         * align tries start offsets within this range around the read position, in steps of 2.
         */
        private static final int SEEK = 240;                   // ±5 мс
        // базовая задержка чтения в сэмплах
        private static final double BASE_DELAY = 304;
        /**
         * Extra delay reached at full depth during a drag; startGrain scales it by depth.
         */
        private static final double DRAG_MAX = 9000;           // ~190 мс
        private static final float RATE = 48000f;
        private static final float[] WINDOW = new float[GRAIN];
        /**
         * One-pole low-pass coefficient for about 3200 Hz at RATE: each sample moves lp this
         * fraction of the way toward the input.
         */
        private static final float LP = (float) (1 - Math.exp(-2 * Math.PI * 3200 / RATE));

        static {
            for (int i = 0; i < GRAIN; i++) {
                // Periodic Hann (divided by GRAIN, not GRAIN-1): two copies offset by HOP sum to
                // exactly 1, so overlapping grains keep a steady level.
                WINDOW[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / GRAIN));
            }
        }

        private final float[] ring = new float[SIZE];
        /**
         * Count of all samples ever written; the ring slot is written & MASK.
         */
        private long written;
        /**
         * Fractional read position in the same count, lagging written by the current delay.
         */
        private double time;
        private double tau = 1;       // шаг чтения на один входной сэмпл
        /**
         * Samples since the last grain start; a grain starts whenever it is 0.
         */
        private int phase;
        // два грейна в полёте, перекрытие наполовину
        private final double[] start = new double[2];
        private final double[] rate = {1, 1};
        /**
         * age == GRAIN marks a finished grain that adds nothing to the output.
         */
        private final int[] age = {GRAIN, GRAIN};
        private int newest;
        private float mix;            // доля обработанного сигнала на выходе
        private float depth;          // сила искажения, плавно догоняет цель
        private float lp;             // состояние лоу-пасса
        private double clock;         // время аудиопотока в секундах
        /**
         * Stream-clock end of the current drag, 0 when none is running.
         */
        private double dragUntil;
        /**
         * Clock time from which the next drag may begin.
         */
        private double dragAt;
        /**
         * Half of MIN_VALUE so nowMs - lastMs cannot overflow and the first packet always counts
         * as a pause.
         */
        private long lastMs = Long.MIN_VALUE / 2;
        private final Random random = new Random();

        Warp() {
            // The first drag comes 1.5 to 3.5 s into the stream.
            dragAt = 1.5 + random.nextDouble() * 2.0;
        }

        boolean idle() {
            // Only when this holds does onVoice drop the Warp.
            return mix <= 0f && depth <= 0.001f;
        }

        short[] process(short[] in, float target, long nowMs) {
            // More than 120 ms since the last packet counts as a pause.
            if (nowMs - lastMs > 120) {
                // разрыв потока — была пауза: память обнуляется, чтение
                // возвращается к базовой задержке
                Arrays.fill(ring, 0f);
                time = written - BASE_DELAY;
                age[0] = age[1] = GRAIN;
                phase = 0;
                tau = 1;
                lp = 0f;
                // Jumps straight to fully wet when distortion is wanted, so the first samples
                // after a pause are already warped.
                mix = target > 0f ? 1f : 0f;
                // Depth may only drop here; rises still ramp at depthStep.
                depth = Math.min(depth, target);
                dragUntil = 0;
            }
            lastMs = nowMs;

            short[] out = new short[in.length];
            // Per-sample step: going from 0 to 1 takes 57600 samples, 1.2 s at 48 kHz.
            float depthStep = 1f / 57600;
            for (int i = 0; i < in.length; i++) {
                float x = in[i] / 32768f;
                ring[(int) (written & MASK)] = x;
                written++;

                depth += Math.max(-depthStep, Math.min(depthStep, target - depth));
                // маска гаснет, только когда искажение почти ушло и чтение
                // вернулось почти к базовой задержке
                boolean neutral = depth < 0.02f && written - time - BASE_DELAY < 48;
                float wantMix = target > 0f ? 1f : (neutral ? 0f : 1f);
                // A full crossfade takes 960 samples, 20 ms.
                mix += Math.max(-(1f / 960),
                        Math.min(1f / 960, wantMix - mix));

                if (mix <= 0f) {
                    // While dry, the read state follows the input, so a later fade-in begins at
                    // the base delay with no grains in flight.
                    time = written - BASE_DELAY;
                    age[0] = age[1] = GRAIN;
                    phase = 0;
                    out[i] = in[i];
                } else {
                    if (phase == 0) {
                        startGrain();
                    }
                    float y = 0f;
                    for (int g = 0; g < 2; g++) {
                        if (age[g] < GRAIN) {
                            // Each grain reads from its own start at its own rate, so a rate below
                            // 1 lowers pitch; the two windowed grains add up.
                            y += WINDOW[age[g]] * read(start[g] + age[g] * rate[g]);
                            age[g]++;
                        }
                    }
                    // The read position moves by tau, not by grain rate, so delay and pitch are
                    // set independently.
                    time += tau;
                    if (++phase == HOP) {
                        phase = 0;
                    }
                    lp += LP * (y - lp);
                    // чем глубже искажение, тем больше глушатся верхи
                    float wet = lp + (y - lp) * (1f - depth);
                    float v = x + (wet - x) * mix;
                    // Scaled to 16-bit and clamped so loud peaks saturate instead of wrapping.
                    out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v * 32767)));
                }
            }
            // Advanced once per packet, so all grains started within one packet see the same clock
            // value.
            clock += in.length / RATE;
            return out;
        }

        private void startGrain() {
            double now = clock;
            // Starts a drag when due and none is running: it lasts 0.45 to 0.8 s, and the next is
            // due 2.5 to 6 s after it ends.
            if (now >= dragAt && dragUntil <= 0) {
                dragUntil = now + 0.45 + random.nextDouble() * 0.35;
                dragAt = dragUntil + 2.5 + random.nextDouble() * 3.5;
            }
            boolean dragging = dragUntil > now;
            if (!dragging) {
                // Cleared once over, so the check above can start the next drag.
                dragUntil = 0;
            }
            double wantDelay = BASE_DELAY + (dragging ? DRAG_MAX * depth : 0);
            // скорость чтения подтягивает текущую задержку к желаемой
            double delay = written - time;
            // Example: delay 1072 against 304 gives 1 + 768/768*0.5 = 1.5, so reading speeds up
            // and the delay shrinks; at a full-depth drag start, 304 against 9304 clamps to 0.5,
            // so the delay grows by half a sample per input sample.
            tau = Math.max(0.5, Math.min(1.7, 1 + (delay - wantDelay) / HOP * 0.5));
            // плавающее понижение тона, во время затягивания — глубже
            double swim = 0.05 * Math.sin(0.7 * Math.PI * now)
                    + 0.025 * Math.sin(2.6 * Math.PI * now + 1);
            double sag = dragging ? 0.08 : 0;
            // Example: depth 1, swim 0, no drag gives r = 0.76; while dragging 0.68; the clamp
            // keeps r within 0.6 to 1.0.
            double r = 1 - depth * (0.24 + swim + sag);
            r = Math.max(0.6, Math.min(1.0, r));

            // Alternates between slots 0 and 1, reusing the older grain's slot.
            int g = newest ^ 1;
            // Starts near the read position, shifted by the offset that best continues the grain
            // still playing.
            start[g] = time + align(r);
            rate[g] = r;
            age[g] = 0;
            newest = g;
        }

        private double align(double r) {
            int old = newest;
            // No grain playing to match, so no shift.
            if (age[old] >= GRAIN) {
                return 0;
            }
            // Where the old grain would be reading now.
            double from = start[old] + age[old] * rate[old];
            double best = 0;
            double bestScore = -Double.MAX_VALUE;
            // Tests 241 offsets; each compares the old grain's next HOP samples with the candidate
            // at every fourth sample.
            for (int d = -SEEK; d <= SEEK; d += 2) {
                double dot = 0;
                // Tiny start value avoids dividing by zero on silence.
                double energy = 1e-9;
                for (int k = 0; k < HOP; k += 4) {
                    float ahead = read(time + d + k * r);
                    dot += read(from + k * rate[old]) * ahead;
                    energy += ahead * ahead;
                }
                // Normalised by the candidate's energy only, so a loud candidate does not win by
                // amplitude alone.
                double score = dot / Math.sqrt(energy);
                if (score > bestScore) {
                    bestScore = score;
                    best = d;
                }
            }
            return best;
        }

        private float read(double pos) {
            // Floor rather than a cast so negative positions round down; with the mask, -0.5
            // interpolates between slots 32767 and 0.
            long base = (long) Math.floor(pos);
            float frac = (float) (pos - base);
            float lo = ring[(int) (base & MASK)];
            float hi = ring[(int) ((base + 1) & MASK)];
            return lo + (hi - lo) * frac;
        }

    }
}
