package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

/**
 * Sounds inside the board travel along routes through the building: a listener hears them from
 * where the route reaches them, quieter and muffled when it runs through walls.
 */
public final class RoutedSounds {
    private RoutedSounds() {}

    /** Whether a sound is routed: player, block, hostile and neutral sounds inside the board on the overworld while a game runs. */
    public static boolean routes(class_3218 level, class_3419 source, double x, double y, double z) {
        if (source != class_3419.field_15248 && source != class_3419.field_15245
                && source != class_3419.field_15251 && source != class_3419.field_15254) {
            return false;
        }
        return level == level.method_8503().method_30002()
                && ManiacManager.gameActive(level.method_8503())
                && ManiacManager.config().bounds().method_1008(x, y, z);
    }

    /** Plays one sound to every player in hearing range except {@code except}, each along their own route. */
    public static void play(class_3218 level, class_1657 except,
                            class_243 at, class_6880<class_3414> sound, class_3419 source,
                            float volume, float pitch, long seed) {
        // Hearing range of this sound at this volume.
        double range = sound.comp_349().method_43044(volume);
        for (class_3222 p : level.method_18456()) {
            // Squared distances avoid a square root; only players strictly inside range are sent
            // the sound.
            if (p != except && !(p.method_73189().method_1025(at) >= range * range)) {
                send(p, at, sound, source, volume, pitch, seed, range);
            }
        }
    }

    /** Sends one sound to one player, from where its route reaches them. */
    static void send(class_3222 p, class_243 at, class_6880<class_3414> sound,
                     class_3419 source, float volume, float pitch, long seed, double range) {
        class_243 ear = p.method_33571(), src = at.method_1031(0, 0.4, 0); // source lifted slightly off the floor
        // Close by: play it as is
        if (ear.method_1022(at) < 2.0) {
            p.field_13987.method_14364(new class_2767(sound, source, at.field_1352, at.field_1351, at.field_1350, volume, pitch, seed));
            return;
        }
        var r = way(p.method_51469(), src, ear, range);
        // No route within range means this listener does not hear it.
        if (r == null) {
            return;
        }
        if (r.direct()) {
            p.field_13987.method_14364(new class_2767(sound, source, at.field_1352, at.field_1351, at.field_1350, volume, pitch, seed));
            return;
        }
        class_243 from = r.apparent();
        double near = from.method_1022(ear);
        // The client attenuates by the distance to the apparent point; scale so the result matches the route's cost
        double wanted = Math.max(0, 1 - r.cost() / range), got = Math.max(0.05, 1 - near / range);
        float v = (float) (volume * Math.min(1.0, wanted / got) * (r.muffled() ? 0.5 : 1.0));
        // Sounds this faint are dropped rather than sent.
        if (v < 0.02f) {
            return;
        }
        p.field_13987.method_14364(new class_2767(sound, source,
                from.field_1352, from.field_1351, from.field_1350, v, r.muffled() ? pitch * 0.9f : pitch, seed));
    }

    // === route cache ===

    private record Pair(long from, long to) {}

    private record Way(Acoustics.Route route, long tick) {}

    /** Ticks a computed route is reused for the same pair of block positions. */
    private static final int KEEP_TICKS = 10;
    private static final int MAX_CELLS = 6000;
    private static final Map<Pair, Way> ways = new HashMap<>();
    private static long sweptAt;

    /** Route between two points, cached per pair of block positions for {@link #KEEP_TICKS} ticks. */
    private static Acoustics.Route way(class_3218 level, class_243 from, class_243 to, double range) {
        long now = level.method_8503().method_3780();
        // Every 200 ticks, entries older than KEEP_TICKS are evicted so the map does not grow
        // without bound.
        if (now - sweptAt > 200) {
            sweptAt = now;
            ways.values().removeIf(w -> now - w.tick() > KEEP_TICKS);
        }
        // Keyed by block positions, so nearby sounds share a route. The pair is ordered, so A→B
        // and B→A are cached separately.
        Pair key = new Pair(class_2338.method_49638(from).method_10063(), class_2338.method_49638(to).method_10063());
        Way w = ways.get(key);
        if (w != null && now - w.tick() <= KEEP_TICKS) {
            return w.route();
        }
        // The search radius is 1.2 × range + 2 (range 16 gives 22), and the search is capped at
        // MAX_CELLS. A null result is cached too.
        Acoustics.Route r = Acoustics.route(level, from, to, (int) Math.ceil(range * 1.2) + 2, MAX_CELLS);
        ways.put(key, new Way(r, now));
        return r;
    }
}
