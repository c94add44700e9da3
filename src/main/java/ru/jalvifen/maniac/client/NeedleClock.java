package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One needle's clock: when its swing started and how far through the swing it is,
 * in ticks. The start is worked back from the moment a punctuation arrived and the
 * tick count it carried. Punctuations of the same key close together count as one
 * run; within a run the start only ever moves earlier.
 */
@Environment(EnvType.CLIENT)
final class NeedleClock {
    /** Two punctuations of the same key this close are one run. */
    private static final long NEW_RUN_MS = 300L;
    private static final long NONE = Long.MIN_VALUE;

    private long start = NONE;
    private int key;

    /** A punctuation arrived: the swing is at {@code ticks} as of {@code now}; negative stops it. */
    void heard(int ticks, int key, long now) {
        if (ticks < 0) {
            start = NONE;
            return;
        }
        // A tick is 50 ms, and the long factor keeps the product from overflowing int: 10 ticks
        // heard at now=1000 put the start at 500.
        long imputed = now - ticks * 50L;
        // A different key, or a start drifting more than 300 ms from the current one, begins a new
        // run.
        if (start == NONE || key != this.key || Math.abs(imputed - start) > NEW_RUN_MS) {
            start = imputed;
            this.key = key;
        } else if (imputed < start) {
            start = imputed;   // same run, earlier start: move back, never forward
        }
    }

    /** How far into the swing the needles are, in ticks; -1 while there is no swing. */
    float ticks(long now) {
        return start == NONE ? -1F : Math.max(0F, (now - start) / 50F);
    }

    void reset() {
        start = NONE;
    }
}
