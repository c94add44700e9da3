package ru.jalvifen.maniac;

import java.util.SplittableRandom;

/**
 * Walkie-talkie effect for synthesized speech: telephone band-pass, a presence peak, soft
 * saturation, a faint hiss bed and crackle, plus the squelch opening and the tail after the words.
 */
final class RadioVoice {
    static final int RATE = 48000; // sample rate, Hz
    private static final double OPEN_SECONDS = 0.075;
    static final int TAIL_FRAMES = 9;
    private static final double TAIL_SECONDS = 0.18;

    // === the radio chain ===
    private final Biquad[] band = { // the telephone band
            Biquad.highPass(265, 0.5412), Biquad.highPass(265, 1.3066), // 4th-order Butterworth
            Biquad.lowPass(3750, 0.5412), Biquad.lowPass(3750, 1.3066), // 4th-order Butterworth
            Biquad.peak(1800, 1.1, 4.5)          // presence peak
    };
    /** Final shaping, applied after the hiss is mixed in. */
    private final Biquad[] post = {
            Biquad.highPass(220, 0.7071), Biquad.lowPass(4300, 0.7071), Biquad.lowPass(4600, 0.7071)
    };
    private final Biquad[] hissBand = {Biquad.highPass(450, 0.7071), Biquad.lowPass(3600, 0.7071)};
    private final SplittableRandom rnd;

    private double env = 0.001;
    private double flutter = 1, flutterTarget = 1;
    private int openAt, // samples of the squelch opening already played
            crackleLeft;
    private double crackleLevel;
    private long sample;

    RadioVoice(long seed) {
        rnd = new SplittableRandom(seed);
    }

    /** The voice: auto-gain → band-pass → clip → hiss bed. */
    short[] voice(short[] pcm) {
        short[] out = new short[pcm.length];
        // 0.075 s at 48 kHz = 3600 samples.
        int open = (int) (OPEN_SECONDS * RATE);
        for (int i = 0; i < pcm.length; i++) {
            double x = pcm[i] / 32768.0;
            // envelope follower (fast attack, slow release) driving a bounded gain that evens out the level
            double a = Math.abs(x);
            env += a > env ? 0.004 * (a - env) : 0.00007 * (a - env);
            // The gain aims for a level of 0.22, bounded to 0.7..12. Example: env 0.05 gives 4.4,
            // and any env under about 0.018 hits the cap of 12.
            double gain = Math.min(12.0, Math.max(0.7, 0.22 / Math.max(env, 1e-4)));
            double v = x * gain;
            for (Biquad f : band) {
                v = f.process(v);
            }
            v = clip(v * 2.4);
            double s = v * 0.68 + noise(1.0);
            // openAt persists across calls, so the opening plays once per instance, over its first
            // 3600 samples.
            if (openAt < open) {           // the squelch opening: a click and a burst of noise
                s += opening(openAt);
                openAt++;
            }
            for (Biquad f : post) {         // voice and hiss are shaped together
                s = f.process(s);
            }
            out[i] = pcm16(s);
        }
        return out;
    }

    /** Frame {@code index} of the squelch tail after the words: a short burst of noise. */
    short[] tail(int index, int samples) {
        short[] out = new short[samples];
        // 0.18 s = 8640 samples. With 960-sample frames, TAIL_FRAMES 9 covers exactly 8640. Later
        // frames only carry filter ringing.
        int total = (int) (TAIL_SECONDS * RATE);
        for (int i = 0; i < samples; i++) {
            int n = index * samples + i;
            double s = 0;
            if (n < total) {
                // short fade in and out, with a slight 23 Hz wobble
                double rise = Math.min(1.0, n / 192.0), cut = Math.min(1.0, (total - n) / 96.0);
                double level = 0.62 * rise * cut * (0.85 + 0.15 * Math.sin(n * 2 * Math.PI * 23 / RATE));
                s = white() * level + noise(0.6);
            }
            for (Biquad f : post) {
                s = f.process(s);
            }
            out[i] = pcm16(s);
        }
        return out;
    }

    /**
     * Channel open: a short click followed by a decaying rush of noise.
     */
    private double opening(int n) {
        // The click is 6 positive samples, then negative ones, fading linearly to 0 at sample 24.
        // The rush decays with a 1056-sample (22 ms) time constant.
        double click = n < 24 ? (n < 6 ? 0.9 : -0.5) * (1.0 - n / 24.0) : 0;
        double rush = white() * 0.8 * Math.exp(-n / 1056.0);
        return click + rush;
    }

    /** The channel's bed: white noise, slowly breathing gain and occasional crackle. */
    private double noise(double scale) {
        sample++;
        if (sample % 2400 == 0) {           // a new flutter target every 50 ms
            flutterTarget = 0.65 + 0.7 * rnd.nextDouble();
        }
        flutter += 0.0004 * (flutterTarget - flutter);
        double h = white();
        for (Biquad f : hissBand) {
            h = f.process(h);
        }
        double out = h * 0.11 * flutter;
        // 0.000125 per sample is about six crackles a second at 48 kHz, each 48..287 samples (1..6
        // ms) long.
        if (crackleLeft <= 0 && rnd.nextDouble() < 0.000125) {
            crackleLeft = 48 + rnd.nextInt(240);
            crackleLevel = 0.04 + 0.22 * Math.pow(rnd.nextDouble(), 2); // mostly faint, sometimes loud
        }
        if (crackleLeft > 0) {
            crackleLeft--;
            out += (rnd.nextDouble() < 0.3 ? Math.signum(white()) : white()) * crackleLevel;
            crackleLevel *= 0.992;           // it fades within milliseconds
        }
        return out * scale;
    }

    private double white() {
        return rnd.nextDouble() * 2 - 1;
    }

    private static double clip(double v) { // soft clipping, slightly biased so it is asymmetric
        // Subtracting tanh(0.08) keeps 0 at 0, so silence gets no DC offset.
        double s = Math.tanh(v + 0.08) - Math.tanh(0.08);
        return Math.max(-0.82, Math.min(0.82, s));
    }

    private static short pcm16(double v) {
        // Clamped to ±1 first; -1 maps to -32767.
        return (short) Math.round(Math.max(-1, Math.min(1, v)) * Short.MAX_VALUE);
    }

    // === biquad (RBJ cookbook) ===

    /** One biquad section, transposed direct form II. */
    static final class Biquad {
        /**
         * Coefficients are divided by a0 once, so process() needs no a0 term.
         */
        private final double b0, b1, b2, a1, a2;
        private double z1, z2;

        private Biquad(double b0, double b1, double b2, double a0, double a1, double a2) {
            this.b0 = b0 / a0;
            this.b1 = b1 / a0;
            this.b2 = b2 / a0;
            this.a1 = a1 / a0;
            this.a2 = a2 / a0;
        }

        static Biquad lowPass(double hz, double q) {
            double w = 2 * Math.PI * hz / RATE, c = Math.cos(w), al = Math.sin(w) / (2 * q);
            return new Biquad((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + al, -2 * c, 1 - al);
        }

        static Biquad highPass(double hz, double q) {
            double w = 2 * Math.PI * hz / RATE, c = Math.cos(w), al = Math.sin(w) / (2 * q);
            return new Biquad((1 + c) / 2, -(1 + c), (1 + c) / 2, 1 + al, -2 * c, 1 - al);
        }

        static Biquad peak(double hz, double q, double db) {
            double w = 2 * Math.PI * hz / RATE, c = Math.cos(w), al = Math.sin(w) / (2 * q),
                    g = Math.pow(10, db / 40);
            return new Biquad(1 + al * g, -2 * c, 1 - al * g, 1 + al / g, -2 * c, 1 - al / g);
        }

        double process(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }
    }
}
