package ru.jalvifen.maniac.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12079;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.Skins;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Client side of the doctor looks: which player wears which {@link Skins.Look},
 * as the server last sent it, and the skins patched with that look's texture.
 */
@Environment(EnvType.CLIENT)
public final class Outfits {

    /** The look patches, in {@link Skins.Look} order: body textures entity/doctor/&lt;id&gt;. */
    private static final Skins.Look[] LOOKS = Skins.Look.values();
    private static final class_8685.class_11892[] PATCHES =
            new class_8685.class_11892[LOOKS.length];

    static {
        for (Skins.Look l : LOOKS) {
            // Indexed by ordinal, so a look number from the server is its index here.
            PATCHES[l.ordinal()] = new class_8685.class_11892(
                    Optional.of(new class_12079.class_10726(PsihNet.id("entity/doctor/" + l.id))),
                    Optional.empty(), Optional.empty(),
                    Optional.of(l.slim ? class_7920.field_41122 : class_7920.field_41123));
        }
    }

    /** Who wears what, as the server last said. Immutable: never mutated, only swapped. */
    private static volatile Map<UUID, Integer> looks = Map.of();
    /** Per player: the base skin last seen and the patched skin made from it; see {@link #apply}. */
    private static final Map<UUID, class_8685[]> cache = new HashMap<>();

    /** Time in millis of the last change of the local player's look; drives the fade. */
    private static long changedAt = -520L;
    /** How long the fade after a look change lasts. */
    private static final long FADE_MS = 520;

    private Outfits() {}

    static void onOutfits(PsihNet.Outfits payload) {
        Map<UUID, Integer> next = new HashMap<>();
        for (PsihNet.Outfit o : payload.list()) {
            // Out-of-range looks are dropped, which keeps every PATCHES[look] below in bounds; a
            // repeated player keeps its last entry.
            if (o.look() >= 0 && o.look() < LOOKS.length) next.put(o.player(), (int) o.look());
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            Integer was = looks.get(mc.field_1724.method_5667());
            Integer now = next.get(mc.field_1724.method_5667());
            // Only a change between two known looks of the local player fades; a first assignment doesn't.
            if (was != null && now != null && !was.equals(now)) {
                changedAt = class_156.method_658();
            }
        }
        // Published as a fresh immutable map so readers never see it half-built.
        looks = Map.copyOf(next);
        // Patched skins made for the old looks are stale; the plain HashMap is only touched under
        // its own lock.
        synchronized (cache) { cache.clear(); }
    }

    static void reset() {
        looks = Map.of();
        synchronized (cache) { cache.clear(); }
    }

    /** The texture the camera player's arms draw with: the worn look's if the player has one. */
    public static class_2960 armTexture(class_2960 texture) {
        var mc = class_310.method_1551();
        if (mc.method_1560() instanceof class_742 p) {
            Integer look = looks.get(p.method_5667());
            if (look == null) return texture;
            // Falls back to the given texture when the look's patch carries no body texture.
            return PATCHES[look].comp_4765().map(class_12079.class_12081::comp_3627).orElse(texture);
        }
        return texture;
    }

    /**
     * The player's skin with their worn look patched in, or null when the player
     * has no look or there is no base skin.
     */
    public static class_8685 apply(UUID id, class_8685 base) {
        Integer look = looks.get(id);
        if (look == null || base == null) return null;
        synchronized (cache) {
            class_8685[] c = cache.get(id);
            // Already the patched skin: hand it back as it is.
            if (c != null && c[1] == base) return base;
            // Same base as last time: reuse the patched skin.
            if (c != null && c[0] == base) return c[1];
            // Slot 0 holds the base and slot 1 its patch; a new base replaces both.
            c = new class_8685[] { base, base.method_74883(PATCHES[look]) };
            cache.put(id, c);
            return c[1];
        }
    }

    /** A brief dark overlay over the screen when the local player's look changes. */
    static void render(class_332 g, class_9779 delta) {
        long t = class_156.method_658() - changedAt;
        if (t >= FADE_MS) return;
        // Fade in over 120 ms, then out linearly over the rest.
        float a = t < 120 ? t / 120f : 1f - (t - 120) / (float) (FADE_MS - 120);
        g.method_25294(0, 0, g.method_51421(), g.method_51443(),
                class_9848.method_61318(class_3532.method_15363(a, 0f, 1f) * 0.92f, 0.02f, 0.02f, 0.02f));
    }
}
