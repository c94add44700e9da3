package ru.jalvifen.maniac;

import net.minecraft.class_3222;
import net.minecraft.class_5819;

/**
 * Проверка во время работы: в случайный момент открывается короткое
 * окно, и игрок должен попасть в него прыжком или нажатием.
 */
public final class WorkCheck {

    public static final int LEAD = 14;   // тиков до открытия окна
    public static final int WINDOW = 8;  // длина окна, 0,4 с
    public static final int TAIL = 10;
    // допуск в тиках с обеих сторон окна
    private static final int LATENCY = 4;
    private static final int SHOW_RESULT = 12;

    public static final int NONE = 0;
    public static final int HIT = 1;
    public static final int MISS = 2;

    private float checkAt; // NaN — проверки нет или она уже была
    private long windowOpen = -1; // тик открытия окна, -1 — окна нет
    /**
     * Starts as held, so a jump already held when the check is created is not a press.
     */
    private boolean jumpHeld = true;
    long quietUntil;
    private int result;
    private long resultAt = -1;

    WorkCheck(boolean modded, class_5819 random) {
        // When modded, the check falls at 25–70% of progress. Otherwise it never happens.
        checkAt = modded ? 0.25f + random.method_43057() * 0.45f : Float.NaN;
    }

    /** Итог проверки к этому тику: попал, промахнулся или пока ничего. */
    int tick(class_3222 player, boolean tapped, float progress, long now) {
        // считается только фронт нажатия прыжка
        boolean jump = player.method_63562().comp_3163();
        // Tapped counts as a press on every tick it is true.
        boolean fresh = tapped || (jump && !jumpHeld);
        jumpHeld = jump;
        if (!Float.isNaN(checkAt) && windowOpen < 0 && progress >= checkAt) {
            windowOpen = now + LEAD;
        }
        if (windowOpen < 0) {
            return NONE;
        }
        long open = windowOpen - LATENCY;
        // Accepted: ticks windowOpen-4 through windowOpen+12, inclusive.
        long close = windowOpen + WINDOW + LATENCY;
        if (fresh && now >= open && now <= close) {
            return decide(now, HIT);
        }
        // нажатие мимо окна или окно прошло без нажатия
        if ((fresh && now >= windowOpen - LEAD + 2) || now > close) {
            return decide(now, MISS);
        }
        return NONE;
    }

    private int decide(long tick, int verdict) {
        // Clearing checkAt makes this one check per instance.
        checkAt = Float.NaN;
        windowOpen = -1;
        result = verdict;
        resultAt = tick;
        return verdict;
    }

    /** Тиков до открытия окна или {@link Integer#MIN_VALUE}, если окна нет. */
    int checkIn(long now) {
        return windowOpen >= 0 ? (int) (windowOpen - now) : Integer.MIN_VALUE;
    }

    int shownResult(long now) {
        // The verdict stays visible for 12 ticks.
        return resultAt >= 0 && now - resultAt < SHOW_RESULT ? result : NONE;
    }

}
