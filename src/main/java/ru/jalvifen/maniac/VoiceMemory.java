package ru.jalvifen.maniac;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Remembers what doctors have said. Every voice frame from a doctor is
 * collected into phrases: a phrase is a stretch of speech between gaps of
 * half a second or more. The most recent phrases of each speaker are kept
 * and can be picked for playback.
 */
public final class VoiceMemory {

    /** One phrase length is a multiple of this. */
    public static final int FRAME_MS = 20;

    private static final int   MIN_SLOTS  = 30;    // 600 ms — shortest phrase kept
    private static final int   MAX_SLOTS  = 250;   // 5 sec — capacity of one take
    private static final long  GAP_MS     = 500;   // silence this long starts a new phrase
    private static final int   KEEP       = 16;    // phrases kept per speaker
    private static final float QUIET_PEAK_DB = -42f; // takes whose peak stays below this are dropped
    private static final float EDGE_DB    = 24f;   // dB below the peak trimmed off the edges
    private static final float VOICED_DB  = 15f;   // dB below the peak still counted as speech
    private static final float MIN_VOICED = 0.3f;  // minimum fraction of voiced slots
    private static final float TARGET_DB  = -20f;  // level each phrase is normalized toward
    private static final float MIN_GAIN_DB = -6f;
    private static final float MAX_GAIN_DB = 12f;
    private static final int   MAX_FRAME_BYTES = 1000; // larger packets are ignored

    /**
     * One remembered phrase. frames[i] — Opus frame
     * that belongs to slot {@code at[i]} (0..slots-1); slots of lost
     * packets stay empty.
     */
    public record Phrase(UUID owner, String name, byte[][] frames, short[] at,
                         int slots, boolean whispered, long recordedAt,
                         float levelDb, float gainDb) {
        /** Length of the phrase in milliseconds. */
        public int lengthMs() { return slots * FRAME_MS; }
    }

    /**
     * The take being collected, in fixed arrays of up to {@link #MAX_SLOTS} frames.
     */
    private static final class Take {
        final byte[][] frames = new byte[MAX_SLOTS][];
        final short[] at = new short[MAX_SLOTS];
        final float[] db = new float[MAX_SLOTS];
        int count;
        long startMs;
        long lastMs;
        int lastSlot = -1;
        boolean whispered = true;
    }

    private static final Object LOCK = new Object();

    private static final Map<UUID, Take> takes = new HashMap<>();
    private static final Map<UUID, Deque<Phrase>> phrases = new HashMap<>();

    /** speaker → { start, last frame, end (0 while still speaking) }. */
    private static final Map<UUID, long[]> utterances = new HashMap<>();

    /**
     * Doctors who may be recorded right now, with their names. Replaced as a
     * whole, never changed; empty when no game is running.
     */
    private static volatile Map<UUID, String> recordable = Map.of();

    private VoiceMemory() {}

    /* ---- incoming speech (audio thread) ---------------------------------- */

    /**
     * One voice frame from a speaker.
     */
    public static void frame(UUID speaker, byte[] opus, boolean whispering, float db) {
        // The name is read without the lock because recordable is replaced whole, never changed in
        // place. A null name means the speaker is not a recordable doctor, and the frame is
        // dropped before it touches any state.
        String name = recordable.get(speaker);
        if (name == null || opus == null || opus.length == 0
                || opus.length > MAX_FRAME_BYTES) return;

        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            long[] utterance = utterances.get(speaker);
            // More than GAP_MS since the last frame starts a new utterance record. Otherwise the
            // record is extended, and a set end time is cleared again because speech resumed.
            if (utterance == null || now - utterance[1] > GAP_MS) {
                utterances.put(speaker, new long[] { now, now, 0 });
            } else {
                // The record is changed in place under LOCK. lastUtterance hands out clones, so no
                // caller holds this array.
                utterance[1] = now;
                utterance[2] = 0;
            }

            Take take = takes.get(speaker);
            // A take that went quiet for over GAP_MS becomes a phrase before the new frame starts
            // a fresh take.
            if (take != null && now - take.lastMs > GAP_MS) {
                close(speaker, name, take);
                take = null;
            }
            if (take == null) {
                take = new Take();
                take.startMs = now;
                takes.put(speaker, take);
            }

            // The slot follows the clock, so lost packets leave gaps, but it never goes backwards.
            int slot = Math.max(take.lastSlot + 1,
                    (int) Math.round((now - take.startMs) / (double) FRAME_MS));
            // Slots strictly increase and each stays below MAX_SLOTS, so count never exceeds
            // MAX_SLOTS. A full take is closed and the frame becomes slot 0 of the next one.
            if (slot >= MAX_SLOTS) {
                close(speaker, name, take);
                take = new Take();
                take.startMs = now;
                takes.put(speaker, take);
                slot = 0;
            }

            // The packet is cloned so the stored phrase does not share the caller's buffer.
            take.frames[take.count] = opus.clone();
            take.at[take.count] = (short) slot;
            take.db[take.count] = db;
            take.count++;
            take.lastSlot = slot;
            take.lastMs = now;
            // A take counts as whispered only if every frame in it was whispered.
            take.whispered &= whispering;
        }
    }

    /** Stores a phrase made of consecutive frames. */
    static void inject(UUID owner, String name, byte[][] frames) {
        // Frames are given slots 0..n-1 with no gaps. The level is set to TARGET_DB and the gain
        // to 0, so injected phrases get no level correction and count as not whispered.
        short[] at = new short[frames.length];
        for (int i = 0; i < at.length; i++) at[i] = (short) i;
        synchronized (LOCK) {
            Deque<Phrase> list = phrases.computeIfAbsent(owner, k -> new ArrayDeque<>());
            list.addLast(new Phrase(owner, name, frames, at, frames.length, false, System.currentTimeMillis(),
                    TARGET_DB, 0f));
            while (list.size() > KEEP) list.removeFirst();
        }
    }

    /** Closes the speaker's current take and marks the end of the utterance. */
    public static void end(UUID speaker) {
        String name = recordable.get(speaker);
        synchronized (LOCK) {
            // The take is removed even when the speaker is no longer recordable, so an unnamed
            // take is discarded unsaved.
            Take take = takes.remove(speaker);
            if (take != null && name != null) close(speaker, name, take);
            long[] utterance = utterances.get(speaker);
            // Only the first end after speech records the end time; repeated ends keep it.
            if (utterance != null && utterance[2] == 0) utterance[2] = System.currentTimeMillis();
        }
    }

    /**
     * Callers hold LOCK. Every take reaching here holds at least one frame, because frame()
     * creates and fills a take in one locked step, so first and last are valid indexes.
     */
    private static void close(UUID speaker, String name, Take take) {
        takes.remove(speaker);

        // Loudest frame of the take
        float peak = -200;
        for (int i = 0; i < take.count; i++) peak = Math.max(peak, take.db[i]);

        // A take that never got loud is only noise.
        if (peak < QUIET_PEAK_DB) return;

        // Trim quiet frames from both ends, keeping one frame of margin.
        float edge = peak - EDGE_DB;
        // Example: db = -50, -30, -10, -12, -40 gives peak -10 and edge -34. That trims to indexes
        // 1..3, and the margin widens it back to 0..4.
        int first = 0;
        int last = take.count - 1;
        while (first < last && take.db[first] < edge) first++;
        while (last > first && take.db[last] < edge) last--;
        first = Math.max(0, first - 1);
        last = Math.min(take.count - 1, last + 1);

        int from = take.at[first];
        int slots = take.at[last] - from + 1;
        // Two floors apply: at least MIN_SLOTS slots (600 ms) counting lost-packet gaps, and at
        // least 15 frames actually received.
        if (slots < MIN_SLOTS || last - first + 1 < 15) return;

        // Too few voiced slots means it was mostly silence.
        int voiced = 0;
        // Levels are averaged as power, not as dB. Example: -20 and -30 dB give (0.01 + 0.001) /
        // 2, which is -22.6 dB.
        double power = 0;
        for (int i = first; i <= last; i++) {
            if (take.db[i] < peak - VOICED_DB) continue;
            voiced++;
            power += Math.pow(10, take.db[i] / 10d);
        }
        // Example: a phrase of 100 slots needs at least 30 voiced frames.
        if (voiced < slots * MIN_VOICED) return;

        final float level = (float) (10 * Math.log10(power / voiced));
        // The gain is only stored with the phrase and not applied here. A level of -35 gives +15,
        // clamped to +12; a level of -10 gives -10, clamped to -6.
        float gain = Math.max(MIN_GAIN_DB, Math.min(MAX_GAIN_DB, TARGET_DB - level));

        int n = last - first + 1;
        byte[][] frames = new byte[n][];
        short[] at = new short[n];
        for (int i = 0; i < n; i++) {
            frames[i] = take.frames[first + i];
            at[i] = (short) (take.at[first + i] - from);
        }
        // Phrases are appended newest last and the oldest beyond KEEP are dropped. pick relies on
        // this order for its age weighting.
        Deque<Phrase> list = phrases.computeIfAbsent(speaker, k -> new ArrayDeque<>());
        list.addLast(new Phrase(speaker, name, frames, at, slots, take.whispered, System.currentTimeMillis(), level, gain));
        while (list.size() > KEEP) list.removeFirst();
    }

    /* ---- every half second ------------------------------------ */

    /** Refreshes who may be recorded and closes takes that went silent. */
    public static void tick(MinecraftServer server) {
        if (server.method_3780() % 10 != 0) return;
        if (!ManiacManager.gameActive(server)) {
            // Clears once when the game stops, not on every call while it stays stopped.
            if (!recordable.isEmpty() || !phrases.isEmpty()) {
                recordable = Map.of();
                clear();
            }
            return;
        }

        Map<UUID, String> next = new HashMap<>();
        for (class_3222 p : server.method_3760().method_14571())
            if (ManiacManager.isDoctor(p)) next.put(p.method_5667(), p.method_5820());
        // Map.copyOf gives an immutable snapshot, so the audio thread sees either the old set or
        // the new one whole.
        recordable = Map.copyOf(next);

        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            // Iterates over a copy because close() and remove() change takes during the loop.
            for (UUID id : new ArrayList<>(takes.keySet())) {
                Take take = takes.get(id);
                if (now - take.lastMs <= GAP_MS) continue;
                String name = next.get(id);
                // A speaker who stopped being a doctor has the take dropped, not saved.
                if (name != null) close(id, name, take); else takes.remove(id);
            }
        }
    }

    /* ---- queries ----------------------------------------------------- */

    public static void clear() {
        synchronized (LOCK) {
            takes.clear();
            phrases.clear();
            utterances.clear();
        }
    }

    /** Forgets everything recorded for one player. */
    public static void forget(UUID player) {
        synchronized (LOCK) {
            takes.remove(player);
            phrases.remove(player);
            utterances.remove(player);
        }
    }

    /** How many phrases are stored for a speaker. */
    public static int count(UUID owner) {
        synchronized (LOCK) {
            Deque<Phrase> list = phrases.get(owner);
            return list == null ? 0 : list.size();
        }
    }

    /** Number of stored phrases per speaker that has any. */
    public static Map<UUID, Integer> counts() {
        Map<UUID, Integer> out = new HashMap<>();
        synchronized (LOCK) {
            phrases.forEach((id, list) -> { if (!list.isEmpty()) out.put(id, list.size()); });
        }
        return out;
    }

    /** A copy of the speaker's stored phrases. */
    public static List<Phrase> of(UUID owner) {
        synchronized (LOCK) {
            Deque<Phrase> list = phrases.get(owner);
            // The copy lets pick work outside the lock while frames keep arriving.
            return list == null ? List.of() : List.copyOf(list);
        }
    }

    /**
     * The speaker's last utterance: { start, last frame, end (0 while still
     * speaking) }, or null if none is known.
     */
    public static long[] lastUtterance(UUID speaker) {
        synchronized (LOCK) {
            long[] u = utterances.get(speaker);
            // A clone, so callers cannot change the stored record.
            return u == null ? null : u.clone();
        }
    }

    /**
     * Picks a random phrase of {@code owner}, preferring ones not in
     * {@code avoid}; if that finds nothing, any phrase is allowed. Null when
     * nothing is stored.
     */
    public static Phrase pick(UUID owner, Set<Phrase> avoid) {
        Phrase p = pick(owner, avoid, Set.of(), Integer.MAX_VALUE);
        if (p == null && avoid != null && !avoid.isEmpty())
            p = pick(owner, Set.of(), Set.of(), Integer.MAX_VALUE);
        return p;
    }

    /**
     * Picks a weighted random phrase of {@code owner}. Phrases in
     * {@code avoid} are used only when nothing else fits. Null when no phrase fits.
     *
     * @param never phrases that are never picked
     * @param maxMs longest allowed phrase, in milliseconds
     */
    public static Phrase pick(UUID owner, Set<Phrase> avoid, Set<Phrase> never, int maxMs) {
        List<Phrase> all = of(owner);
        if (all.isEmpty()) return null;
        float[] levels = new float[all.size()];
        for (int i = 0; i < levels.length; i++) levels[i] = all.get(i).levelDb();
        // With an even count this takes the upper middle value. Example: -30, -25, -20, -5 gives
        // usual = -20.
        Arrays.sort(levels);
        // Median, so a single shout does not shift the usual level
        final float usual = levels[levels.length / 2];

        List<Phrase> list = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        // The second round runs only if the first found nothing, and then admits phrases in avoid.
        // Phrases in never and those longer than maxMs are excluded in both rounds.
        for (int round = 0; round < 2 && list.isEmpty(); round++) {
            for (int i = 0; i < all.size(); i++) {
                Phrase p = all.get(i);
                if (never.contains(p) || p.lengthMs() > maxMs) continue;
                if (round == 0 && avoid != null && avoid.contains(p)) continue;
                list.add(p);
                weights.add(weight(p, i, all.size(), usual));
            }
        }
        if (list.isEmpty()) return null;

        double total = 0;
        for (double w : weights) total += w;
        // r lies in [0, total). The last element is returned when rounding leaves r slightly above
        // zero after the loop.
        double r = ThreadLocalRandom.current().nextDouble() * total;
        for (int i = 0; i < list.size(); i++) {
            r -= weights.get(i);
            if (r <= 0) return list.get(i);
        }
        return list.get(list.size() - 1);
    }

    // Weight of a phrase: phrases from one to three and a half seconds are favoured,
    // shorter ones less; newer phrases weigh more, louder than usual ones more,
    // whispered ones less.
    private static double weight(Phrase p, int recency, int count, float usual) {
        double s = p.lengthMs() / 1000d;
        // Examples: 0.5 s gives 0.75, 2 s gives 1.5, and 4 s gives 1.0.
        double w = s < 1.0 ? 0.5 + 0.5 * s : s <= 3.5 ? 1.5 : 1.0;
        // recency is the index in oldest-first order. With 16 phrases the oldest gets 0.65 and the
        // newest 1.4.
        w *= 0.6 + 0.8 * (recency + 1) / count;
        // A phrase at least 4 dB above the median level is boosted by 1.6.
        if (p.levelDb() >= usual + 4) w *= 1.6;
        if (p.whispered()) w *= 0.5;
        return w;
    }

    /** Speakers with at least one stored phrase. */
    public static Set<UUID> owners() {
        synchronized (LOCK) {
            Set<UUID> out = new HashSet<>();
            phrases.forEach((id, list) -> { if (!list.isEmpty()) out.add(id); });
            return out;
        }
    }
}
