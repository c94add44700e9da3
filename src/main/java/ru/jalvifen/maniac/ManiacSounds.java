package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The maniac's sounds. Players tagged {@code psih_client} get the custom sound, everyone else the vanilla fallback.
 */
public final class ManiacSounds {
    /** Hearing radius of {@link #at}. */
    private static final double RANGE = 64.0;
    /** Per-voice clip length and personal cooldown, in ms. */
    private static final Map<String, long[]> VOCAL = Map.of(
            "maniac.roar", new long[]{4800, 14000},
            "maniac.mutter", new long[]{4600, 9000},
            "maniac.sniff", new long[]{1600, 5000},
            "maniac.stunned", new long[]{2400, 0});
    /** Voices that modded clients receive directly instead of routed. */
    private static final Set<String> CLIENT_VOICED = Set.of("maniac.roar", "maniac.mutter", "maniac.sniff",
            "maniac.stunned", "maniac.breath");
    /** Earliest time the voice channel is free again. */
    private static long mouthFreeAt;
    /**
     * The earliest time in ms at which each voice may play again, separate from the shared
     * channel.
     */
    private static final Map<String, Long> nextOf = new HashMap<>();

    private ManiacSounds() {
    }

    /** Plays a voice via {@link #at} unless the shared channel or the voice's own cooldown is busy. False when gated.
     * {@code urgent} bypasses the gates. */
    public static boolean voice(class_3218 world, class_243 pos, String vocal, class_3414 fallback, float volume, float pitch, boolean urgent) {
        long now = System.currentTimeMillis();
        // Voices not listed use a 3000 ms clip length and a 3000 ms cooldown.
        long[] timing = VOCAL.getOrDefault(vocal, new long[]{3000, 3000});
        // Urgent voices skip both gates but still set them below, so they push later voices back.
        if (!urgent && (now < mouthFreeAt || now < nextOf.getOrDefault(vocal, 0L))) return false;
        // The channel is busy for the clip length divided by pitch, with pitch floored at 0.5. For
        // example, a roar at pitch 2 holds it 2400 ms, and at pitch 0.25 it holds 9600 ms.
        mouthFreeAt = now + (long) (timing[0] / Math.max(0.5f, pitch));
        // The cooldown counts from the start of playback. maniac.stunned has 0, so only the shared
        // channel gates it.
        nextOf.put(vocal, now + timing[1]);
        at(world, pos, vocal, fallback, volume, pitch);
        return true;
    }

    /** New round: gates start fresh. */
    public static void resetVoice() {
        mouthFreeAt = 0L;
        nextOf.clear();
    }

    /** False while a voice is playing. */
    public static boolean mouthFree() {
        return System.currentTimeMillis() >= mouthFreeAt;
    }

    /** Keeps the voice channel busy for at least {@code ms} more milliseconds. */
    public static void occupy(long ms) {
        // max() means this can extend the busy time but never shorten it.
        mouthFreeAt = Math.max(mouthFreeAt, System.currentTimeMillis() + ms);
    }

    /** Resolves a mod sound id to a sound reference. */
    public static class_6880<class_3414> custom(String id) {
        return class_6880.method_40223(class_3414.method_47908(PsihNet.id(id)));
    }

    /** Plays a sound at {@code pos} to every player within {@link #RANGE}, routed where the level routes it. */
    public static void at(class_3218 world, class_243 pos, String customId, class_3414 vanilla, float volume, float pitch) {
        // One seed for all listeners, so every packet for this sound carries the same seed.
        long seed = world.method_8409().method_43055();
        boolean routed = RoutedSounds.routes(world, class_3419.field_15251, pos.field_1352, pos.field_1351, pos.field_1350);
        for (class_3222 player : world.method_18456()) {
            // Players more than 64 blocks from the source get nothing.
            if (player.method_73189().method_1022(pos) > RANGE) continue;
            class_6880<class_3414> sound = sound(player, customId, vanilla);
            if (sound == null) continue;
            // modded clients get their client-voiced sounds directly; everything else goes through routing
            if (!routed || (customId != null && CLIENT_VOICED.contains(customId) && modded(player))) {
                player.field_13987.method_14364(new class_2767(sound, class_3419.field_15251, pos.field_1352, pos.field_1351, pos.field_1350, volume, pitch, seed));
            } else {
                RoutedSounds.send(player, pos, sound, class_3419.field_15251, volume, pitch, seed,
                        16.0 * Math.max(1.0f, volume));
            }
        }
    }

    /** Plays a sound to every player; players farther than 40 blocks hear it from 12 blocks away in its direction. */
    public static void everyone(class_3218 world, class_243 pos, String customId, class_3414 vanilla, float volume, float pitch) {
        long seed = world.method_8409().method_43055();
        for (class_3222 player : world.method_18456()) {
            class_243 ear = player.method_33571();
            // Beyond 40 blocks the source moves to 12 blocks from the ear along the direction to
            // pos. A player 100 blocks away hears it 12 blocks off, still from the right side.
            class_243 from = ear.method_1022(pos) <= 40.0 ? pos
                    : ear.method_1019(pos.method_1020(ear).method_1029().method_1021(12.0));
            send(player, from, customId, vanilla, volume, pitch, seed);
        }
    }

    /** Plays a sound to one player only. */
    public static void to(class_3222 player, class_243 sourcePos, String customId, class_3414 vanilla, float volume, float pitch) {
        // Seeded from the player's own random, independent of other listeners.
        send(player, sourcePos, customId, vanilla, volume, pitch, player.method_59922().method_43055());
    }

    /** True for a player running the mod's client. */
    public static boolean modded(class_3222 player) {
        return player.method_5752().contains("psih_client");
    }

    private static void send(class_3222 player, class_243 sourcePos, String customId, class_3414 vanilla, float volume, float pitch, long seed) {
        class_6880<class_3414> sound = sound(player, customId, vanilla);
        if (sound != null) {
            player.field_13987.method_14364(new class_2767(sound, class_3419.field_15251, sourcePos.field_1352, sourcePos.field_1351, sourcePos.field_1350, volume, pitch, seed));
        }
    }

    /** The custom sound for modded players, otherwise the vanilla fallback, or null when there is none. */
    private static class_6880<class_3414> sound(class_3222 player, String customId, class_3414 vanilla) {
        // A modded player always gets the custom sound when an id is given, even if a vanilla
        // fallback exists.
        if (customId != null && modded(player)) return custom(customId);
        // With no vanilla fallback, unmodded players receive nothing.
        return vanilla != null ? class_7923.field_41172.method_47983(vanilla) : null;
    }
}
