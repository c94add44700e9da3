/*
 * Runs the exit-lock minigame on the server: reset draws three of the four Lock kinds into a
 * random chain and spawns their models and three use boxes, onUse stamps a doctor's hold time, and
 * tick turns every live hold into shared progress on the current lock. Noise, sounds and
 * action-bar or client bars go out while work goes on, and finish opens one lock per full bar. All
 * state is static and shared by every player, and tick must run each server tick for holds to
 * lapse and progress to grow. Clients get the chain, the opened count and progress through
 * periodic broadcasts.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5819;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Three locks on the main exit. Doctors hold the interaction boxes to fill a shared
 * progress bar: quietly with Shift (slow, heard close by) or loudly (fast, heard far
 * away). Once all three are open the boxes are removed. The chain is re-rolled on reset.
 */
public final class ExitLocks {
    private ExitLocks() {
    }

    /**
     * Number of locks drawn per round from the four Lock kinds; chain holds exactly this many
     * after reset.
     */
    public static final int COUNT = 3;

    /**
     * quietTicks and loudTicks are the ticks for one holder to fill the bar alone, so a loud CHAIN
     * takes about 50 ticks and a quiet one 220.
     */
    public enum Lock {
        // ticks = ticks to open at 20/s; radius = hearing range (meters) for the noise source
        CHAIN("цепь с замком", "lock_chain", 220, 50, 28.0, "вскрыть замок", "сбить замок", "вскрываю замок…", "сбиваю замок…",
            class_3417.field_24064, 1.6f, class_3417.field_14833, 1.5f, class_3417.field_24065),
        BOLT("ржавый засов", "lock_bolt", 140, 36, 24.0, "отодвинуть засов", "выбить засов", "отодвигаю засов…", "выбиваю засов…",
            class_3417.field_15082, 1.8f, class_3417.field_14819, 0.6f, class_3417.field_14567),
        BOARDS("доски", "lock_boards", 240, 60, 30.0, "вытащить гвозди", "отодрать доски", "вытаскиваю гвозди…", "отдираю доски…",
            class_3417.field_14808, 1.4f, class_3417.field_14562, 1.1f, class_3417.field_14742),
        WIRE("проволока", "lock_wire", 160, 30, 18.0, "раскрутить проволоку", "порвать проволоку", "раскручиваю проволоку…", "рву проволоку…",
            class_3417.field_14674, 1.2f, class_3417.field_24062, 0.7f, class_3417.field_14975);

        public final String title;
        public final String model;
        public final int quietTicks;
        public final int loudTicks;
        /**
         * Noise radius passed to ManiacManager.addNoise for loud work, and scaled by 0.6 for the
         * noise of a loud finish.
         */
        final double loudRadius;
        public final String quietVerb;
        public final String loudVerb;
        public final String quietLabel;
        public final String loudLabel;
        final class_3414 quietSound;
        final float quietPitch;
        final class_3414 loudSound;
        final float loudPitch;
        final class_3414 doneSound;

        Lock(String title, String model, int quietTicks, int loudTicks, double loudRadius, String quietVerb, String loudVerb,
             String quietLabel, String loudLabel, class_3414 quietSound, float quietPitch,
             class_3414 loudSound, float loudPitch, class_3414 doneSound) {
            this.title = title;
            this.model = model;
            this.quietTicks = quietTicks;
            this.loudTicks = loudTicks;
            this.loudRadius = loudRadius;
            this.quietVerb = quietVerb;
            this.loudVerb = loudVerb;
            this.quietLabel = quietLabel;
            this.loudLabel = loudLabel;
            this.quietSound = quietSound;
            this.quietPitch = quietPitch;
            this.loudSound = loudSound;
            this.loudPitch = loudPitch;
            this.doneSound = doneSound;
        }
    }

    // interaction boxes the doctors hold to work the locks
    public static final List<class_243> BOXES = List.of(
        new class_243(52.5, 1, 43.7), new class_243(53.5, 1, 43.7), new class_243(54.5, 1, 43.7));

    /**
     * One height per chain index, used both to place lock model i and as the sound source while
     * lock i is worked.
     */
    private static final double[] HEIGHTS = {1.95, 1.35, 2.55};
    // where the lock models are placed, one per height
    private static final double MODEL_X = 53.5;
    private static final double MODEL_Z = 43.27;
    /**
     * Search box for our own entities; it covers all three BOXES and every model position, so
     * build and removeBoxes can find them by tag.
     */
    private static final class_238 AREA = new class_238(51, 0, 42.5, 57, 4, 45.5);
    private static final String BOX_TAG = "psih_exitlock";
    /**
     * Each model gets this tag plus its chain index, so finish can remove exactly the opened
     * lock's model.
     */
    private static final String MODEL_TAG = "psih_exitlock_model";
    private static final int HOLD_GAP = 7; // ticks without a use before a hold lapses
    private static final int QUIET_RADIUS = 4;

    /**
     * The locks of this round in opening order; opened indexes into it.
     */
    private static final List<Lock> chain = new ArrayList<>();
    private static int opened;
    /**
     * Shared fill of the current lock from 0 upward; it is kept when holders let go and is zeroed
     * only by finish and reset.
     */
    private static float progress;
    /**
     * Set while build is still owed; build clears it only once its position check passes, and tick
     * retries until then.
     */
    private static boolean pendingBuild;
    private static boolean dirty = true;

    /**
     * Player id to the server tick of that player's last counted use; an entry older than HOLD_GAP
     * is dropped in work.
     */
    private static final Map<UUID, Long> holds = new HashMap<>();
    /**
     * Players who were sent an open progress bar, so clear sends a closing state only to them.
     */
    private static final Set<UUID> synced = new HashSet<>();
    /**
     * Player id to the last tick a use was swallowed after a lock opened; each such use refreshes
     * the tick, so an unbroken hold stays ignored.
     */
    private static final java.util.Map<UUID, Long> spent = new java.util.HashMap<>();
    private static final class_5819 RANDOM = class_5819.method_43047();

    public static boolean allOpen() {
        return opened >= COUNT;
    }

    /**
     * Clamped so callers never see more than COUNT.
     */
    public static int opened() {
        return Math.min(opened, COUNT);
    }

    /**
     * Treats a position as a box when its method_1025 value against one of BOXES is under 0.01.
     */
    public static boolean isBox(class_243 pos) {
        for (final class_243 b : BOXES) {
            if (b.method_1025(pos) < 0.01) return true;
        }
        return false;
    }

    /**
     * Uses on other entities, or by a player failing method_68878's check, get field_5811; a use
     * on a box that cannot count still gets field_5812 and records nothing.
     */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        if (!(player instanceof class_3222 p) || p.method_68878()) return class_1269.field_5811;
        if (!(entity instanceof class_8150) || !entity.method_5752().contains(BOX_TAG)) return class_1269.field_5811;
        final MinecraftServer server = p.method_51469().method_8503();
        if (hand != class_1268.field_5808 || !ManiacManager.gameActive(server) || allOpen()
            || !ManiacManager.isDoctor(p) || Hiding.isHidden(p)) return class_1269.field_5812;
        final long now = server.method_3780();
        final Long last = spent.get(p.method_5667());
        if (last != null && now - last <= HOLD_GAP) {
            // a hold carried over from the lock just opened: keep ignoring it until released
            spent.put(p.method_5667(), now);
            return class_1269.field_5812;
        }
        // A gap longer than HOLD_GAP since the swallowed use means the player let go, so the new
        // press counts as a fresh hold.
        spent.remove(p.method_5667());
        holds.put(p.method_5667(), now);
        return class_1269.field_5812;
    }

    // ---------- loop ----------

    static void tick(MinecraftServer server) {
        final class_3218 level = server.method_30002();
        // Retries a build that reset could not finish.
        if (pendingBuild) build(level);
        if (chain.isEmpty()) return;
        final long now = server.method_3780();

        // Outside a game or after the last lock, holds are dropped and their bars closed instead
        // of worked.
        if (!ManiacManager.gameActive(server) || allOpen()) {
            if (!holds.isEmpty()) clearHolds(server);
        } else if (!holds.isEmpty()) {
            work(server, level, now);
        }
        // Pushes state on every change and at least every 40 ticks, so late joiners catch up.
        if (dirty || now % 40 == 0) broadcast(server);
    }

    /**
     * Sums every live holder's share for this tick, emits each holder's sounds and noise, and
     * either finishes the lock or refreshes the holders' bars.
     */
    private static void work(MinecraftServer server, class_3218 level, long now) {
        // Safe to index because tick calls this only while opened is below COUNT.
        final Lock lock = chain.get(opened);
        final class_243 at = new class_243(MODEL_X, HEIGHTS[opened], 43.57); // at the lock model
        float add = 0;
        boolean loudest = false;

        final var it = holds.entrySet().iterator();
        while (it.hasNext()) {
            final var e = it.next();
            final class_3222 p = server.method_3760().method_14602(e.getKey());
            // A hold lapses when the player is gone, last used more than HOLD_GAP ticks ago, or is
            // no longer a doctor; their bar is closed if they are still online.
            if (p == null || now - e.getValue() > HOLD_GAP || !ManiacManager.isDoctor(p)) {
                it.remove();
                if (p != null) clear(p);
                continue;
            }
            final boolean quiet = p.method_5715();
            // Holders add up: two loud doctors on a BOLT add 2/36 per tick and open it in about 18
            // ticks.
            add += 1f / (quiet ? lock.quietTicks : lock.loudTicks);
            loudest |= !quiet;
            // Quiet work sounds once a second with radius 4; loud work sounds twice a second with
            // the lock's loudRadius, so every holder makes its own noise.
            if (quiet && now % 20 == 0) {
                ManiacSounds.at(level, at, null, lock.quietSound, 0.25f, lock.quietPitch + RANDOM.method_43057() * 0.2f);
                ManiacManager.addNoise(level, at, QUIET_RADIUS);
                PlayerNoise.bump(p, 0.15f);
            } else if (!quiet && now % 10 == 0) {
                ManiacSounds.at(level, at, null, lock.loudSound, 1f, lock.loudPitch + RANDOM.method_43057() * 0.15f);
                ManiacManager.addNoise(level, at, lock.loudRadius);
                PlayerNoise.bump(p, 1f);
            }
            // Players without the client mod get a text bar every 5 ticks instead of the networked
            // one.
            if (!ManiacSounds.modded(p) && now % 5 == 0) {
                // Uses progress from before this tick's add; at 0.46 it shows 5 filled and 5 empty
                // squares.
                final int bars = Math.round(Math.min(1f, progress) * 10);
                final String label = quiet ? lock.quietLabel : lock.loudLabel;
                p.method_7353(class_2561.method_43470(label + " " + "■".repeat(bars) + "□".repeat(10 - bars)
                    + (quiet ? "  (тихо, Shift)" : "  (громко)")).method_27692(class_124.field_1054), true);
            }
        }
        // No live holder is left, so nothing changes this tick.
        if (add <= 0) return;

        progress += add;
        // Marks for broadcast at most every 10 ticks while the bar fills.
        if (now % 10 == 0) dirty = true;
        // The quiet or loud choice of the finish follows whether any holder worked loudly this
        // tick.
        if (progress >= 1f) finish(level, lock, at, loudest);
        else {
            for (UUID id : holds.keySet()) {
                final class_3222 p = server.method_3760().method_14602(id);
                if (p != null) sync(p, lock);
            }
        }
    }

    private static void finish(class_3218 level, Lock lock, class_243 at, boolean loud) {
        // Index is taken before the increment, so it names the model of the lock just opened.
        final int index = opened;
        opened++;
        progress = 0;
        dirty = true;
        ManiacSounds.at(level, at, null, lock.doneSound, 1f, 0.8f);
        // A loud CHAIN finish is heard at 28 × 0.6 = 16.8; any quiet finish at 6.
        ManiacManager.addNoise(level, at, loud ? lock.loudRadius * 0.6 : 6);
        final class_2388 bits = new class_2388(class_2398.field_11217,
                (lock == Lock.BOARDS ? class_2246.field_10148 : class_2246.field_10085).method_9564());
        level.method_65096(bits, at.field_1352, at.field_1351, at.field_1350 - 0.2, 14, 0.8, 0.15, 0.05, 0.05);
        // remove the opened lock's model
        for (class_8113.class_8122 d : level.method_8390(class_8113.class_8122.class, AREA,
                e -> e.method_5752().contains(MODEL_TAG + index))) {
            d.method_31472();
        }
        // holders must let go and press again before working the next lock
        final long now = level.method_8503().method_3780();
        // Every current holder is marked as spent, so the same held button cannot start the next
        // lock.
        for (UUID id : holds.keySet()) spent.put(id, now);
        clearHolds(level.method_8503());
        // The suffix makes the Russian past form agree: plural for boards, feminine for chain and
        // wire, none for the bolt.
        final var msg = allOpen()
            ? class_2561.method_43470("Все замки с главного выхода сняты").method_27692(class_124.field_1060)
            : class_2561.method_43470(cap(lock.title) + " снят" + (lock == Lock.BOARDS ? "ы" : lock == Lock.WIRE || lock == Lock.CHAIN ? "а" : "")
                + " · осталось замков: " + (COUNT - opened)).method_27692(class_124.field_1065);
        for (final class_3222 p : level.method_18456()) {
            // Only doctors closer than 12 to the lock get the message.
            if (ManiacManager.isDoctor(p) && p.method_73189().method_1022(at) < 12) p.method_7353(msg, true);
        }
        // With no lock left the boxes serve no purpose, so they are removed while the open models
        // are already gone.
        if (allOpen()) removeBoxes(level);
        Escape.refreshLabel(level);
        JalvifenManiac.LOGGER.info("[exitlocks] {} off ({}), {}/{}", lock, loud ? "loud" : "quiet", opened, COUNT);
    }

    private static String cap(String s) {
        // Expects a non-empty title; an empty string would throw on substring.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    // ---------- lifecycle ----------

    static void reset(class_3218 level) {
        // Draws COUNT distinct locks without replacement: the pool shrinks from 4 to 2 as indexes
        // are taken.
        final List<Lock> all = new ArrayList<>(List.of(Lock.values()));
        chain.clear();
        for (int i = 0; i < COUNT; i++) chain.add(all.remove(RANDOM.method_43048(all.size())));
        opened = 0;
        progress = 0;
        clearHolds(level.method_8503());
        spent.clear();
        // Set before build so that, if build's check fails now, tick keeps retrying.
        pendingBuild = true;
        dirty = true;
        build(level);
        JalvifenManiac.LOGGER.info("[exitlocks] chain {}", chain);
    }

    private static void build(class_3218 level) {
        // Returns before clearing pendingBuild, so a failed check leaves the build pending.
        if (!level.method_37116(class_1923.method_37232(Escape.PANEL))) return;
        pendingBuild = false;
        // clear our entities first, including any left over from a previous round
        for (class_1297 e : level.method_8333((class_1297) null, AREA,
            e -> e.method_5752().contains(BOX_TAG) || e.method_5752().stream().anyMatch(t -> t.startsWith(MODEL_TAG)))) {
            e.method_31472();
        }
        // Starts at opened, so a build after some locks opened spawns only the remaining models.
        for (int i = opened; i < chain.size(); i++) {
            final class_8113.class_8122 d = (class_8113.class_8122) class_1299.field_42456.method_5883(level, class_3730.field_16462);
            if (d == null) continue;
            d.method_5780(MODEL_TAG + i);
            d.method_5814(MODEL_X, HEIGHTS[i], MODEL_Z);
            final var model = new class_1799(class_1802.field_8407);
            model.method_57379(class_9334.field_54199, PsihNet.id(chain.get(i).model));
            d.method_48897(model);
            d.method_48861(0.6f);
            // Keeps unit scale and turns the model half a turn around the vertical axis.
            d.method_48849(new class_4590(null, null, new Vector3f(1, 1, 1),
                new Quaternionf().rotationY(3.1415927f)));
            level.method_8649(d);
        }
        // No boxes are made once every lock is open.
        if (allOpen()) return;
        for (final class_243 b : BOXES) {
            final class_8150 box = (class_8150) class_1299.field_42623.method_5883(level, class_3730.field_16462);
            if (box == null) continue;
            box.method_5780(BOX_TAG);
            box.method_5814(b.field_1352, b.field_1351, b.field_1350);
            box.method_49109(1f);
            box.method_49113(2f);
            level.method_8649(box);
        }
    }

    /**
     * Removes only boxes; models are removed one by one in finish.
     */
    private static void removeBoxes(class_3218 level) {
        for (class_8150 e : level.method_8390(class_8150.class, AREA, e -> e.method_5752().contains(BOX_TAG))) {
            e.method_31472();
        }
    }

    // ---------- sync ----------

    private static void broadcast(MinecraftServer server) {
        // Cleared first, so a change made during sending waits for the next tick.
        dirty = false;
        final List<Integer> types = new ArrayList<>(chain.size());
        for (Lock l : chain) types.add(l.ordinal());
        // Sends lock kinds as ordinals and clamps progress to 1 for display.
        final var state = new PsihNet.ExitLockState(types, opened, Math.min(1f, progress));
        for (final class_3222 p : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(p, PsihNet.ExitLockState.TYPE)) ServerPlayNetworking.send(p, state);
        }
    }

    private static void sync(class_3222 p, Lock lock) {
        // Reuses the StashState bar for lock progress; players without that channel get only the
        // text bar.
        if (!ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) return;
        final String label = p.method_5715() ? lock.quietLabel : lock.loudLabel;
        ServerPlayNetworking.send(p, new PsihNet.StashState(true, Math.min(1f, progress), Integer.MIN_VALUE, 0, label));
        synced.add(p.method_5667());
    }

    private static void clear(class_3222 p) {
        // Sends the closing state only once per opened bar, since remove returns false for players
        // never synced.
        if (synced.remove(p.method_5667()) && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) {
            ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
        }
    }

    /**
     * Closes each online holder's bar before emptying the map, so no bar stays open on a client.
     */
    private static void clearHolds(MinecraftServer server) {
        for (UUID id : holds.keySet()) {
            final class_3222 p = server.method_3760().method_14602(id);
            if (p != null) clear(p);
        }
        holds.clear();
    }

}
