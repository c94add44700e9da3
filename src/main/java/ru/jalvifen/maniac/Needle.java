package ru.jalvifen.maniac;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5819;

/**
 * Timing quick-time event: a needle sweeps a bar and a press while it is inside
 * the success zone counts as clean.
 */
final class Needle {

    /**
     * Earliest square the zone may start at.
     */
    private static final int ZONE_MIN = 7;
    /**
     * Rest between sweeps: 8 to 14 ticks inclusive.
     */
    private static final int PAUSE_MIN = 8;
    private static final int PAUSE_MAX = 14;

    /** Most latency compensated for, in ticks. */
    private static final int MAX_LAG = 6;
    private static final int SHOW_RESULT = 12;

    static final int NONE = 0;
    static final int CLEAN = 1;
    static final int MISSED = 2;

    private static final class_5819 RANDOM = class_5819.method_43047();

    final int sweep;
    final int zone;

    /**
     * -1 means the needle is resting.
     */
    private long start = -1L;
    private long next;
    private int from;
    private int result;
    private long resultAt = -1L;

    /** Presses fired automatically once the needle enters the zone. */
    int aimed;

    /** Set when the host's display needs repainting. */
    boolean changed = true;

    Needle(int sweep, int zone, long firstRunAt) {
        this.sweep = sweep;
        this.zone = zone;
        this.next = firstRunAt;
    }

    /**
     * Advances one tick; returns {@link #CLEAN} or {@link #MISSED} on a press, otherwise
     * {@link #NONE}. The client's latency shifts the needle back by up to {@link #MAX_LAG} ticks.
     */
    int tick(long now, boolean press, int latencyMs) {
        if (start < 0) {
            if (now >= next) {
                start = now;
                // Example: sweep 30, zone 5 gives a bound of 17, so from is 7..23 and the zone
                // ends by square 28. A too-short sweep clamps the bound to 1, leaving from at
                // ZONE_MIN.
                from = ZONE_MIN + RANDOM.method_43048(Math.max(1, sweep - zone - 2 - ZONE_MIN + 1));
                changed = true;
            }
            // A press while resting, or on the tick the sweep starts, is ignored.
            return NONE;
        }

        // At 50 ms per tick: 130 ms rounds to 3 ticks, and 400 ms gives 8, clamped to 6.
        int lag = class_3532.method_15340(Math.round(latencyMs / 50f), 0, MAX_LAG);
        int t = (int) (now - start) - lag;

        // Fires one tick inside the zone and uses up one aimed press.
        if (aimed > 0 && t == from + 1) {
            aimed--;
            press = true;
        }

        if (press) {
            // One square of grace on each side: from 10, zone 5 accept t 9..15, while squares
            // 10..14 are drawn green.
            result = t >= from - 1 && t <= from + zone ? CLEAN : MISSED;
            resultAt = now;
            end(now);
            return result;
        }
        // A sweep that runs out without a press ends with no result and returns NONE.
        if (t > sweep) {
            end(now);
        }
        return NONE;
    }

    private void end(long now) {
        start = -1;
        next = now + PAUSE_MIN + RANDOM.method_43048(PAUSE_MAX - PAUSE_MIN + 1);
        changed = true;
    }

    /** -1 while the needle rests, otherwise its square on the bar. */
    int needle(long now) {
        // Uses no latency shift, so the drawn needle runs ahead of the judged position by the lag.
        return start >= 0 ? (int) (now - start) : -1;
    }

    int from() {
        return from;
    }

    /** The last press's outcome for {@link #SHOW_RESULT} ticks after it, then nothing. */
    int shownResult(long now) {
        return resultAt >= 0 && now - resultAt < SHOW_RESULT ? result : NONE;
    }

    /** The drawn QTE: label and percentage, then the bar with the zone green and the needle white. */
    class_2561 text(String label, float progress, long now) {
        int needle = needle(now);
        class_5250 bar =
                class_2561.method_43470(label + " " + Math.min(99, Math.round(progress * 100)) + "% ")
                        .method_27692(class_124.field_1061);
        for (int i = 0; i < sweep; i++) {
            boolean mark = needle >= 0 && i >= from && i < from + zone;
            boolean here = i == needle;
            bar.method_10852(class_2561.method_43470(here ? "┃" : "▬")
                    .method_27692(here ? class_124.field_1068
                            : mark ? class_124.field_1060 : class_124.field_1063));
        }
        return bar;
    }
}
