package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5819;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The fire shutters: curtains that drop over doorways and fill them with
 * barrier blocks. They close on an alarm or when the maniac cuts somebody off,
 * lift again on their own after a while, and doctors can crank them up at a
 * release box.
 */
public final class FireDoors {
    private FireDoors() {}

    /** Tag carried by every entity a shutter spawns. */
    public static final String TAG = "psih_firedoor";
    /**
     * The shutter's index is appended to form each release box's own tag.
     */
    private static final String RELEASE_TAG = "psih_firedoor_release";

    /** A doorway is this many blocks across. */
    private static final int WIDE = 3;
    /** A doorway is this many blocks tall. */
    private static final int HIGH = 4;
    /** Vertical stretch of the frame and curtain models. */
    private static final float STRETCH = 1.3333334f;
    /** How much of the curtain is drawn when it is fully raised - it cannot vanish entirely. */
    private static final float ROLLED = 0.02f;

    private static final int WARN_TICKS = 40;
    private static final int DROP_TICKS = 70;
    private static final int LIFT_TICKS = 80;
    private static final int BELL_TICKS = 160;
    private static final int FLASH = 8;

    /** Warning before a shutter cuts somebody off, and the faster drop that follows. */
    private static final int CUT_WARN = 6;
    private static final int CUT_DROP = 24;
    /** The very first shutter does not fall before this, whatever the distance. */
    private static final int CUT_FIRST = 1200;
    /** Fixed spacing between dropped shutters. */
    private static final int CUT_GAP = 1800;
    /** Shutter is eligible roughly [CUT_NEAR; CUT_FAR] blocks from the target. */
    private static final double CUT_NEAR = 5.0;
    private static final double CUT_FAR = 12.0;
    /** Least cosine between the heading and the direction to the doorway. */
    private static final double CUT_AHEAD = 0.6;
    /** When no shutter fits right now, try again this often. */
    private static final int CUT_RETRY_TICKS = 100;

    /** Longest pause between clicks that still counts as holding the release. */
    private static final int HOLD_GAP = 7;
    /** While lifting, the barriers go once the curtain is this far down or less. */
    private static final float CLEAR_AT = 0.55f;

    /** How far a release box sits from the doorway's middle, along the wall. */
    private static final double BOX_ALONG = 1.3;
    /** Release box height above the floor. */
    private static final double BOX_UP = 1.3;
    private static final double OFF_WALL = 0.02;
    /** Interaction box of the release. */
    private static final float CLICK_WIDTH = 0.5f;
    private static final float CLICK_HEIGHT = 0.65f;

    private static final class_5819 RANDOM = class_5819.method_43047();

    /** A doorway a shutter closes: WIDE blocks across and HIGH tall from floor y. */
    record Span(String name, int y, boolean alongZ, int at, int from, boolean lowWall) {
        class_2338 cell(int across, int up) {
            return alongZ ? new class_2338(from + across, y + up, at)
                    : new class_2338(at, y + up, from + across);
        }

        /** Whether the block is inside the curtain's volume. */
        boolean contains(int x, int yy, int z) {
            // Covers floor y through y + HIGH - 1, on the single block line `at`.
            if (yy < y || yy >= y + HIGH) return false;
            return alongZ ? z == at && x >= from && x < from + WIDE
                    : x == at && z >= from && z < from + WIDE;
        }

        /** Middle of the opening. */
        class_243 centre() {
            // For example, from = 36 gives 37.5 across, and at = 69 gives 69.5, the middle of the
            // block line. y + 2 is halfway up the 4-block opening.
            double mid = from + WIDE / 2.0;
            double line = at + 0.5;
            return alongZ ? new class_243(mid, y + 2.0, line) : new class_243(line, y + 2.0, mid);
        }

        /** Which way the release boxes face. */
        class_2350 boxFacing() {
            return alongZ ? (lowWall ? class_2350.field_11034 : class_2350.field_11039)
                    : (lowWall ? class_2350.field_11035 : class_2350.field_11043);
        }

        class_243 box(int side) {
            // Each box sits OFF_WALL from the wall on the lowWall side of the opening, one on each
            // side of the curtain plane and BOX_ALONG from it; side is -1 or 1.
            double wall = lowWall ? from + OFF_WALL : from + WIDE - OFF_WALL;
            double along = at + 0.5 + side * BOX_ALONG;
            return alongZ ? new class_243(wall, y + BOX_UP, along)
                    : new class_243(along, y + BOX_UP, wall);
        }
    }

    /** Each name starts with its floor. */
    static final List<Span> SPANS = List.of(
            new Span("1 запад", 1, true, 69, 36, true),
            new Span("1 юг", 1, false, 61, 92, false),
            new Span("1 юго-запад", 1, false, 44, 92, false),
            new Span("2 восток", 6, true, 85, 68, true),
            new Span("2 запад", 6, true, 67, 36, true),
            new Span("2 юг", 6, false, 58, 92, false));

    enum Phase { UP, WARN, DROP, SHUT, LIFT }

    /** State of one shutter. */
    private static final class Shutter {
        final Span span;
        Phase phase = Phase.UP;
        long since;
        float from = 0, to = 0;
        /**
         * Kept at 1 or more, because down() divides by it.
         */
        int moveTicks = 1;
        /** Timings of the current motion, chosen at start: alarms are slow, a cut-off is not. */
        int warn = WARN_TICKS;
        int drop = DROP_TICKS;
        boolean barriers;
        float crank;
        /** Display entities: frame, lamp, curtain, two release boxes. */
        class_8113.class_8122 frame, lamp, curtain;
        final class_8113.class_8122[] boxes = new class_8113.class_8122[2];
        boolean lampLit;

        Shutter(Span span) {
            this.span = span;
        }

        float down(long now) {
            // Linear from `from` to `to`, clamped once moveTicks have passed. For example, 0 to 1
            // over 70 ticks gives 0.5 after 35 ticks.
            float t = Math.min(1f, (now - since) / (float) moveTicks);
            return from + (to - from) * t;
        }

        /**
         * A ringing, dropping or lifting shutter counts as blocking, even before barriers exist or
         * after they are gone.
         */
        boolean blocking() {
            return phase != Phase.UP;
        }
    }

    private static final List<Shutter> shutters = new ArrayList<>();
    /**
     * UUIDs of every entity spawned in this run: displays and click boxes.
     */
    private static final Set<UUID> parts = new HashSet<>();
    /** Who is holding which release, and when they last clicked it. */
    private static final Map<UUID, Hold> holds = new HashMap<>();
    /** Players who were sent the hold bar. */
    private static final Set<UUID> synced = new HashSet<>();
    private static final Map<UUID, Long> toldAt = new HashMap<>();
    private static boolean running;
    /**
     * Counts cut-offs only. ring() logs it plus one.
     */
    private static int alarms;
    /** When the round started. */
    private static long roundAt = -1;
    /** Next moment the maniac may drop a shutter in front of somebody. */
    private static long nextCutAt = -1;
    /** Moment of the last ring; the bells repeat for a while after it. */
    private static long alarmAt = -1;

    /** A release being held. */
    private record Hold(Shutter shutter, long last) {}

    /** Whether a shutter that is not up covers this block. */
    static boolean blocks(int x, int y, int z) {
        for (Shutter s : shutters) {
            if (s.blocking() && s.span.contains(x, y, z)) return true;
        }
        return false;
    }

    /** Which shutters are blocking, one bit per shutter. */
    static long signature() {
        // One bit per index in `shutters`, so the value covers at most 64 shutters; SPANS holds 6.
        long sig = 0;
        for (int i = 0; i < shutters.size(); i++) {
            if (shutters.get(i).blocking()) sig |= 1L << i;
        }
        return sig;
    }

    static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        long now = server.method_3780();
        if (!ManiacManager.gameActive(server)) {
            if (running) endRound(level);
            return;
        }
        if (!running) startRound(level, now);

        ManiacConfig cfg = ManiacManager.config();
        for (Shutter s : shutters) step(level, s, now, cfg);
        holdTick(level, server, now);
    }

    private static boolean anyBlocking() {
        for (Shutter s : shutters) if (s.blocking()) return true;
        return false;
    }

    private static void startRound(class_3218 level, long now) {
        running = true;
        alarms = 0;
        roundAt = now;
        nextCutAt = -1;
        alarmAt = -1;
        remove(level);
        // Barriers left from an earlier round are cleared before new shutters exist.
        clearBarriers(level);
        for (Span span : SPANS) {
            Shutter s = new Shutter(span);
            s.since = now;
            build(level, s);
            shutters.add(s);
        }
    }

    private static void endRound(class_3218 level) {
        running = false;
        // Bars are cleared while `holds` still names the players.
        for (UUID id : holds.keySet()) {
            class_3222 p = level.method_8503().method_3760().method_14602(id);
            if (p != null) clearBar(p);
        }
        holds.clear();
        toldAt.clear();
        remove(level);
        clearBarriers(level);
        alarmAt = nextCutAt = roundAt = -1;
    }

    /** Clears barrier blocks left in the doorways. */
    static void recover(MinecraftServer server) {
        clearBarriers(server.method_30002());
    }

    /** Ring the fire alarm and drop some shutters. Returns how many closed. */
    static int alarm(class_3218 level, long now, int most) {
        // Alarms never stack: nothing rings while any shutter is away from UP.
        if (shutters.isEmpty() || anyBlocking()) return 0;
        List<Shutter> picked = pick(level, most);
        if (picked.isEmpty()) {
            JalvifenManiac.LOGGER.info("[fire] alarm skipped: no shutter leaves the floors whole");
            return 0;
        }
        ring(level, now, picked);
        return picked.size();
    }

    /**
     * Drops a shutter ahead of the target when the maniac chases them towards
     * a doorway. Returns whether one fell.
     */
    static boolean cutOff(class_3218 level, class_1309 maniac, class_3222 target, class_243 heading, long now) {
        ManiacConfig cfg = ManiacManager.config();
        // Only cut-offs count against fireAlarmsPerRound. A cut-off never happens while any
        // shutter is away from UP, and never within CUT_FIRST of the round start or before
        // nextCutAt.
        if (!running || alarms >= cfg.fireAlarmsPerRound || anyBlocking()
                || now - roundAt < CUT_FIRST || now < nextCutAt) {
            return false;
        }
        class_243 t = target.method_73189();
        class_243 m = maniac.method_73189();
        // The heading is used only when its squared length exceeds 0.0064 (a length of 0.08).
        // Otherwise the maniac-to-target direction is taken, and that is zero only when both stand
        // at the same spot.
        class_243 away = heading.method_37268() > 0.0064
                ? new class_243(heading.field_1352, 0, heading.field_1350)
                : new class_243(t.field_1352 - m.field_1352, 0, t.field_1350 - m.field_1350);
        if (away.method_1027() < 0.0001) return false;
        away = away.method_1029();
        for (Shutter s : shutters) {
            Span span = s.span;
            class_243 c = span.centre();
            // The target must be within 1.5 blocks of the doorway floor and the maniac within 2.5,
            // which keeps out shutters on the other floor.
            if (Math.abs(t.field_1351 - span.y()) > 1.5 || Math.abs(m.field_1351 - span.y()) > 2.5) continue;
            class_243 to = new class_243(c.field_1352 - t.field_1352, 0, c.field_1350 - t.field_1350);
            double d = to.method_1033();
            // The scaled vector dotted with the unit heading is a cosine, so 0.6 allows roughly 53
            // degrees either side of straight ahead.
            if (d < CUT_NEAR || d > CUT_FAR || to.method_1021(1.0 / d).method_1026(away) < CUT_AHEAD) continue;
            // Both on the same side of the doorway, the target nearer to it.
            double plane = span.at() + 0.5;
            double ta = (span.alongZ() ? t.field_1350 : t.field_1352) - plane;
            double ma = (span.alongZ() ? m.field_1350 : m.field_1352) - plane;
            // Skips the shutter unless the maniac is farther from the doorway plane than the
            // target, with both on the same side. A target standing exactly on the plane has
            // signum 0 and never matches.
            if (Math.signum(ta) != Math.signum(ma) || Math.abs(ma) <= Math.abs(ta)) continue;
            // This shutter would strand part of the map. The next try comes sooner, but the loop
            // still checks the remaining shutters, and a later hit overwrites this with CUT_GAP.
            if (pick(level, List.of(s), 1).isEmpty()) {
                nextCutAt = now + CUT_RETRY_TICKS;
                continue;
            }
            nextCutAt = now + CUT_GAP;
            ring(level, now, List.of(s));
            alarms++;
            // Set after ring(), because ring() resets every shutter to the slow alarm timings.
            s.warn = CUT_WARN;
            s.drop = CUT_DROP;
            JalvifenManiac.LOGGER.info("[fire] he drops {} in front of {}", span.name(), target.method_5820());
            return true;
        }
        return false;
    }

    /** Rings a single shutter by its index. */
    static int alarmOne(class_3218 level, long now, int index) {
        // Rings one shutter with no connectivity check, and it does not count toward `alarms`.
        if (index < 0 || index >= shutters.size() || shutters.get(index).blocking()) return 0;
        ring(level, now, List.of(shutters.get(index)));
        return 1;
    }

    private static void ring(class_3218 level, long now, List<Shutter> picked) {
        alarmAt = now;
        for (Shutter s : picked) {
            // Alarm timings; a cut-off sets its own after ringing.
            s.warn = WARN_TICKS;
            s.drop = DROP_TICKS;
            s.phase = Phase.WARN;
            s.since = now;
            rest(s, 0);
            s.crank = 0;
            look(s, now);
            ManiacSounds.at(level, s.span.centre().method_1031(0, 1.6, 0), "fire.bell", class_3417.field_17265, 2.0f, 1.0f);
        }
        for (class_3222 p : level.method_18456()) {
            if (!ManiacManager.isDoctor(p)) continue;
            p.method_7353(class_2561.method_43470(
                            "Пожарная тревога! Шторы перекрывают коридоры — поднять можно на красном пульте")
                    .method_27692(class_124.field_1061), true);
        }
        StringBuilder names = new StringBuilder();
        for (Shutter s : picked) names.append(names.isEmpty() ? "" : ", ").append(s.span.name());
        JalvifenManiac.LOGGER.info("[fire] alarm {}: {} shutters ({})", alarms + 1, picked.size(), names);
    }

    /** Shuffles the shutters and keeps at most {@code most} that leave the map connected. */
    private static List<Shutter> pick(class_3218 level, int most) {
        List<Shutter> order = new ArrayList<>(shutters);
        // Seeded from RANDOM so each alarm picks a new order.
        Collections.shuffle(order, new Random(RANDOM.method_43055()));
        return pick(level, order, most);
    }

    /**
     * Goes through {@code order} and keeps each shutter that, closed together
     * with those kept so far, cuts no reachable cells off from the grid origin.
     * Without an origin the first {@code most} are taken unchecked.
     */
    private static List<Shutter> pick(class_3218 level, List<Shutter> order, int most) {
        class_2338 origin = ManiacManager.gridOrigin();
        class_238 bounds = ManiacManager.config().bounds();
        // Without a grid origin the connectivity check is skipped entirely.
        if (origin == null) return order.subList(0, Math.min(most, order.size()));
        long t0 = System.nanoTime();
        NavGrid whole = NavGrid.build(level, List.of(origin), bounds, ManiacManager::isBlockedForManiac);
        List<Shutter> kept = new ArrayList<>();
        for (Shutter s : order) {
            if (kept.size() >= most) break;
            kept.add(s);
            List<Span> shut = kept.stream().map(k -> k.span).toList();
            // The doorway cells themselves are closed on purpose and do not
            // count as a loss.
            int doorway = 0;
            for (Span span : shut) {
                for (int i = 0; i < WIDE; i++) for (int h = 0; h < HIGH; h++) {
                    // Only doorway cells the open grid actually reached are counted, so that
                    // closing the doorway itself is not a loss. For example, with whole = 1000,
                    // probe = 988 and 12 reachable doorway cells, lost = 0 and the shutter is
                    // kept.
                    if (whole.contains(span.cell(i, h))) doorway++;
                }
            }
            NavGrid probe = NavGrid.build(level, List.of(origin), bounds,
                    (x, y, z) -> ManiacManager.isBlockedForManiac(x, y, z)
                            || inAny(shut, x, y, z));
            // Greedy check: the newest shutter is dropped again if, closed together with all the
            // shutters kept so far, it strands any reachable cell. Earlier picks are never
            // revisited, so the shuffle order decides which combination survives.
            int lost = whole.cellCount() - probe.cellCount() - doorway;
            if (lost > 0) {
                kept.remove(kept.size() - 1);
                if (ManiacManager.config().debug) {
                    JalvifenManiac.LOGGER.info("[fire] {} would cut off {} cells", s.span.name(), lost);
                }
            }
        }
        if (ManiacManager.config().debug) {
            JalvifenManiac.LOGGER.info("[fire] picked {} of {} in {} ms", kept.size(), order.size(), (System.nanoTime() - t0) / 1_000_000);
        }
        return kept;
    }

    /** Which shutters could be dropped together right now. */
    static String probe(class_3218 level) {
        List<Shutter> kept = pick(level, shutters.size());
        StringBuilder text = new StringBuilder(kept.size() + " of " + shutters.size() + " may close together:");
        for (Shutter s : kept) text.append(' ').append(s.span.name()).append(';');
        return text.toString();
    }

    private static boolean inAny(List<Span> spans, int x, int y, int z) {
        for (Span s : spans) if (s.contains(x, y, z)) return true;
        return false;
    }

    /** Release everything. Returns how many shutters were moving or closed. */
    static int liftAll(class_3218 level) {
        long now = level.method_8503().method_3780();
        int n = 0;
        for (Shutter s : shutters) {
            if (s.phase != Phase.UP && s.phase != Phase.LIFT) {
                lift(level, s, now);
                n++;
            }
        }
        return n;
    }

    static String status(long now) {
        // Ticks are turned into seconds at 20 per second.
        StringBuilder text = new StringBuilder("drops " + alarms
                + ", next not before " + (nextCutAt < 0 ? "-" : Math.max(0, nextCutAt - now) / 20 + "s") + ":");
        for (Shutter s : shutters) {
            text.append(' ').append(s.span.name()).append('=').append(s.phase)
                    .append(String.format(Locale.ROOT, "(%.2f", s.down(now)));
            if (s.crank > 0) text.append(String.format(Locale.ROOT, " crank %.2f", s.crank));
            text.append(')');
        }
        return text.toString();
    }

    private static void step(class_3218 level, Shutter s, long now, ManiacConfig cfg) {
        long in = now - s.since;
        switch (s.phase) {
            case WARN -> {
                // From down 0 the drop takes the full s.drop: 70 ticks for an alarm, 24 for a
                // cut-off.
                if (in >= s.warn) move(level, s, now, Phase.DROP, 1, s.drop);
            }
            case DROP -> {
                if (in >= s.moveTicks) {
                    // rest(s, 1) pins the curtain fully down before the barriers are placed.
                    s.phase = Phase.SHUT;
                    s.since = now;
                    rest(s, 1);
                    shut(level, s);
                }
            }
            case SHUT -> {
                if (in >= cfg.fireShutTicks) lift(level, s, now);
            }
            case LIFT -> {
                // The barriers go as soon as the curtain is high enough,
                // not only when it is fully up.
                if (s.barriers && s.down(now) <= CLEAR_AT) unshut(level, s);
                if (in >= s.moveTicks) {
                    s.phase = Phase.UP;
                    s.since = now;
                    rest(s, 0);
                    if (s.barriers) unshut(level, s);
                    look(s, now);
                }
            }
            default -> {}
        }
        // Bells only right after a ring, never on their own.
        if (s.phase != Phase.UP && alarmAt >= 0 && now - alarmAt < BELL_TICKS
                && (now - alarmAt) % 40 == 0 && now != alarmAt) {
            ManiacSounds.at(level, s.span.centre().method_1031(0, 1.6, 0), "fire.bell", class_3417.field_17265, 2.0f, 1.0f);
        }
        // Flash the lamp.
        if (s.phase != Phase.UP && (now % FLASH) == 0) look(s, now);
    }

    private static void move(class_3218 level, Shutter s, long now, Phase phase, float down, int ticks) {
        // Starts from wherever the curtain is now, so a lift during a drop reverses smoothly
        // instead of jumping.
        s.from = s.down(now);
        s.to = down;
        // The duration scales with the distance left to travel.
        s.moveTicks = Math.max(1, Math.round(ticks * Math.abs(down - s.from)));
        s.phase = phase;
        s.since = now;
        if (s.curtain != null && !s.curtain.method_31481()) {
            s.curtain.method_52525(0);
            s.curtain.method_52524(s.moveTicks);
            s.curtain.method_48849(curtainAt(s.span, down));
        }
        class_243 top = s.span.centre().method_1031(0, 1.6, 0);
        ManiacSounds.at(level, top, "fire.roll", class_3417.field_24063, 1.6f, phase == Phase.LIFT ? 1.1f : 0.95f);
        ManiacManager.addNoise(level, top, 14);
    }

    private static void rest(Shutter s, float down) {
        s.to = down;
        s.from = down;
        s.moveTicks = 1;
    }

    /** Starts raising a shutter. */
    private static void lift(class_3218 level, Shutter s, long now) {
        s.crank = 0;
        move(level, s, now, Phase.LIFT, 0, LIFT_TICKS);
    }

    /**
     * Pushes living entities out of the doorway to their nearer side, then
     * fills the free cells with barriers.
     */
    private static void shut(class_3218 level, Shutter s) {
        Span span = s.span;
        class_238 plane = new class_238(class_243.method_24954(span.cell(0, 0)),
                class_243.method_24954(span.cell(WIDE - 1, HIGH - 1)).method_1031(1, 1, 1));
        class_243 c = span.centre();
        for (class_1309 e : level.method_8390(class_1309.class, plane, living ->
                living.method_5805() && !living.method_7325())) {
            double off = span.alongZ() ? e.method_23321() - c.field_1350 : e.method_23317() - c.field_1352;
            // Pushes to whichever side the entity's centre already is. Exactly on the line, it
            // goes the way it faces, and failing that to +1.
            double side = off != 0 ? Math.signum(off)
                    : span.alongZ() ? Math.signum(e.method_5720().field_1350) : Math.signum(e.method_5720().field_1352);
            if (side == 0) side = 1;
            // Half a block of curtain plus half the entity's width plus a small margin. For
            // example, a width of 0.6 gives 0.85 from the centre line.
            double push = 0.5 + e.method_17681() / 2.0f + 0.05;
            double x = span.alongZ() ? e.method_23317() : c.field_1352 + side * push;
            double z = span.alongZ() ? c.field_1350 + side * push : e.method_23321();
            if (e instanceof class_3222 p) {
                p.field_13987.method_14363(x, p.method_23318(), z, p.method_36454(), p.method_36455());
            } else {
                e.method_5859(x, e.method_23318(), z);
            }
        }
        int placed = 0;
        for (int i = 0; i < WIDE; i++) for (int h = 0; h < HIGH; h++) {
            class_2338 pos = span.cell(i, h);
            // Only empty cells get a barrier, and anything else standing there stays.
            if (level.method_8320(pos).method_26215()) {
                level.method_8652(pos, class_2246.field_10499.method_9564(), 2);
                placed++;
            }
        }
        s.barriers = true;
        if (placed < WIDE * HIGH) {
            JalvifenManiac.LOGGER.warn("[fire] {}: only {} of {} cells were free",
                    span.name(), placed, WIDE * HIGH);
        }
        class_243 bottom = new class_243(c.field_1352, span.y() + 0.1, c.field_1350);
        ManiacSounds.at(level, bottom, "fire.clank", class_3417.field_14833, 1.8f, 0.7f);
        ManiacManager.addNoise(level, bottom, 18);
    }

    private static void unshut(class_3218 level, Shutter s) {
        for (int i = 0; i < WIDE; i++) for (int h = 0; h < HIGH; h++) {
            class_2338 pos = s.span.cell(i, h);
            // Only barriers are removed, so other blocks in the doorway survive a lift.
            if (level.method_8320(pos).method_27852(class_2246.field_10499)) {
                level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
            }
        }
        s.barriers = false;
    }

    /** Removes barrier blocks from every doorway, whether its shutter exists or not. */
    private static void clearBarriers(class_3218 level) {
        for (Span span : SPANS) {
            for (int i = 0; i < WIDE; i++) for (int h = 0; h < HIGH; h++) {
                class_2338 pos = span.cell(i, h);
                if (level.method_8320(pos).method_27852(class_2246.field_10499)) {
                    level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
                }
            }
        }
        for (Shutter s : shutters) s.barriers = false;
    }

    /** Click on a release box: doctors start holding it while the shutter is down. */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        if (!(player instanceof class_3222 p)) return class_1269.field_5811;
        if (!(entity instanceof class_8150) || !entity.method_5752().contains(TAG)) return class_1269.field_5811;
        Shutter s = shutterOf(entity);
        // Once the entity is a tagged interaction, the click is consumed even when it does
        // nothing: an unknown box or the off hand.
        if (s == null || hand != class_1268.field_5808) return class_1269.field_5812;
        class_3218 level = p.method_51469();
        long now = level.method_8503().method_3780();
        if (s.phase == Phase.UP || s.phase == Phase.LIFT) {
            if (tell(p, now)) {
                p.method_7353(class_2561.method_43470("Пожарный пульт · штора поднята")
                        .method_27692(class_124.field_1080), true);
            }
            return class_1269.field_5812;
        }
        if (ManiacManager.isDoctor(p) && ManiacManager.gameActive(level.method_8503())) {
            // Each click replaces the hold, refreshing its time. Non-doctors, and clicks outside
            // an active game, start nothing.
            holds.put(p.method_5667(), new Hold(s, now));
        }
        return class_1269.field_5812;
    }

    private static Shutter shutterOf(class_1297 box) {
        // each box carries its shutter's index in a tag
        for (int i = 0; i < shutters.size(); i++) {
            // RELEASE_TAG followed by the index, as set in build(). The lookup breaks if
            // `shutters` is reordered after building.
            if (box.method_5752().contains(RELEASE_TAG + i)) return shutters.get(i);
        }
        return null;
    }

    private static boolean tell(class_3222 p, long now) {
        // At most one message per 16 ticks per player. The -100 default lets the first click
        // always through.
        if (now - toldAt.getOrDefault(p.method_5667(), -100L) < 16) return false;
        toldAt.put(p.method_5667(), now);
        return true;
    }

    private static void holdTick(class_3218 level, MinecraftServer server, long now) {
        // At 0.010 per tick a release fills in 100 ticks of holding. Untouched, it drains at half
        // that, 200 ticks from full to empty.
        float rate = 0.010f;
        Set<Shutter> worked = new HashSet<>();
        Iterator<Map.Entry<UUID, Hold>> it = holds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> e = it.next();
            class_3222 p = server.method_3760().method_14602(e.getKey());
            Shutter s = e.getValue().shutter();
            boolean gone = s.phase == Phase.UP || s.phase == Phase.LIFT;
            // A hold lasts only while clicks keep coming less than HOLD_GAP ticks apart. It also
            // ends when the player leaves, stops being a doctor, or the shutter starts lifting.
            if (p == null || now - e.getValue().last() > HOLD_GAP || !ManiacManager.isDoctor(p) || gone) {
                it.remove();
                if (p != null) clearBar(p);
                continue;
            }
            // However many doctors hold the same release, it advances only once per tick, at
            // `rate`.
            if (worked.add(s)) crank(level, p, s, rate, now);
            // crank() may have started the lift this very tick. In that case the bar is cleared
            // and the text shows instead.
            if (s.phase != Phase.LIFT) bar(p, s);
            else {
                p.method_7353(class_2561.method_43470("Штора поднимается")
                        .method_27692(class_124.field_1060), true);
                clearBar(p);
            }
        }
        // Progress drains on shutters nobody is cranking.
        for (Shutter s : shutters) {
            if (!worked.contains(s) && s.crank > 0) s.crank = Math.max(0, s.crank - rate * 0.5f);
        }
    }

    private static void crank(class_3218 level, class_3222 p, Shutter s, float rate, long now) {
        s.crank = Math.min(1, s.crank + rate);
        if (now % 6 == 0) {
            class_243 at = p.method_73189().method_1031(0, 1.2, 0);
            ManiacSounds.at(level, at, "fire.crank", class_3417.field_15082, 1, 0.8f + s.crank * 0.3f + RANDOM.method_43057() * 0.08f);
            ManiacManager.addNoise(level, at, 10 + 8 * s.crank);
            PlayerNoise.bump(p, 0.6f);
        }
        // The text bar goes out every 5 ticks and only to players ManiacSounds.modded() rejects.
        // Modded players get the bar from bar().
        if (!ManiacSounds.modded(p) && now % 5 == 0) {
            // For example, a crank of 0.46 rounds to 5 filled squares out of 10.
            int bars = Math.round(s.crank * 10);
            p.method_7353(class_2561.method_43470("Поднимаю штору… " + "■".repeat(bars) + "□".repeat(10 - bars))
                    .method_27692(class_124.field_1054), true);
        }
        if (s.crank >= 1) {
            lift(level, s, now);
            JalvifenManiac.LOGGER.info("[fire] {} lifted by {}", s.span.name(), p.method_7334().name());
        }
    }

    private static void bar(class_3222 p, Shutter s) {
        if (!ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) return;
        ServerPlayNetworking.send(p, new PsihNet.StashState(true, s.crank, Integer.MIN_VALUE, 0,
                "поднимаю пожарную штору…"));
        // Remembered so that clearBar() sends the reset only to players who were sent a bar.
        synced.add(p.method_5667());
    }

    private static void clearBar(class_3222 p) {
        if (synced.remove(p.method_5667()) && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) {
            ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
        }
    }

    // ---- entities ----

    private static void build(class_3218 level, Shutter s) {
        Span span = s.span;
        class_243 c = span.centre();
        s.frame = display(level, c, "fire/frame", stretched(span, 0, 1));
        s.lamp = display(level, c, "fire/lamp_off", stretched(span, 0, 1));
        s.curtain = display(level, c, "fire/curtain", curtainAt(span, 0));
        // Read before this shutter is added, so the index equals its position in `shutters`.
        // shutterOf() depends on that.
        int index = shutters.size();
        for (int side = 0; side < 2; side++) {
            class_243 pos = span.box(side == 0 ? -1 : 1);
            class_2350 facing = span.boxFacing();
            s.boxes[side] = display(level, pos, "fire/release", new class_4590(null,
                    new Quaternionf().rotationY((float) Math.toRadians(PowerPanel.yaw(facing) + 180)),
                    null, null));
            class_8150 box = class_1299.field_42623.method_5883(level, class_3730.field_16462);
            // If the click box fails to spawn, the release model still shows but cannot be
            // clicked.
            if (box == null) continue;
            // Pushes the click box half its width away from the wall and down by half its 0.65
            // height, so it is centred on the release model.
            box.method_5814(pos.field_1352 + facing.method_10148() * CLICK_WIDTH / 2.0f,
                    pos.field_1351 - 0.325f,
                    pos.field_1350 + facing.method_10165() * CLICK_WIDTH / 2.0f);
            box.method_49109(CLICK_WIDTH);
            box.method_49113(CLICK_HEIGHT);
            box.method_5780(TAG);
            box.method_5780(RELEASE_TAG + index);
            parts.add(box.method_5667());
            level.method_8649(box);
        }
    }

    private static class_4590 curtainAt(Span span, float down) {
        // The scale never goes below ROLLED. Down 1 gives offset 0 and scale 1, down 0.5 gives
        // offset 1 and scale 0.5, and down 0 gives offset 1.96 and scale 0.02.
        return stretched(span, 2 * (1 - Math.max(ROLLED, down)), Math.max(ROLLED, down));
    }

    /**
     * Turns a model to the doorway's axis, raised by {@code up} and stretched
     * vertically by {@code scale}.
     */
    private static class_4590 stretched(Span span, float up, float scale) {
        // Models face along Z by default and are turned a quarter turn for doorways across X.
        Quaternionf rotation = new Quaternionf().rotationY(span.alongZ() ? 0 : (float) Math.toRadians(90));
        return new class_4590(new Vector3f(0, up, 0), rotation,
                new Vector3f(1, STRETCH * scale, 1), null);
    }

    private static class_8113.class_8122 display(class_3218 level, class_243 at, String model, class_4590 transform) {
        class_8113.class_8122 entity = class_1299.field_42456.method_5883(level, class_3730.field_16462);
        if (entity == null) return null;
        entity.method_5780(TAG);
        entity.method_5814(at.field_1352, at.field_1351, at.field_1350);
        entity.method_48897(stack(model));
        entity.method_48861(0.8f);
        entity.method_48849(transform);
        parts.add(entity.method_5667());
        level.method_8649(entity);
        return entity;
    }

    private static class_1799 stack(String model) {
        class_1799 item = new class_1799(class_1802.field_8407);
        item.method_57379(class_9334.field_54199, PsihNet.id(model));
        return item;
    }

    private static void look(Shutter s, long now) {
        boolean lit = s.phase != Phase.UP && (now / FLASH) % 2 == 0;
        boolean alarm = s.phase == Phase.WARN || s.phase == Phase.DROP || s.phase == Phase.SHUT;
        // The lamp item is swapped only when its state flips, not on every flash tick.
        if (s.lamp != null && lit != s.lampLit) {
            s.lamp.method_48897(stack(lit ? "fire/lamp_on" : "fire/lamp_off"));
            s.lamp.method_48846(lit ? new class_8104(15, 15) : null);
        }
        s.lampLit = lit;
        for (class_8113.class_8122 box : s.boxes) {
            if (box == null) continue;
            String want = alarm ? "fire/release_alarm" : "fire/release";
            class_2960 model = box.method_48900().method_58694(class_9334.field_54199);
            // The release model is replaced only when it differs from the wanted one.
            if (model == null || !model.method_12832().equals(want)) {
                box.method_48897(stack(want));
                box.method_48846(alarm ? new class_8104(10, 0) : null);
            }
        }
    }

    private static void remove(class_3218 level) {
        // Tagged entities inside the bounds go first, then any spawned this run by UUID, wherever
        // they are. The lists are cleared afterwards, so build() must follow.
        for (class_1297 e : level.method_8333((class_1297) null, ManiacManager.config().bounds(),
                ent -> ent.method_5752().contains(TAG))) {
            e.method_31472();
        }
        for (UUID id : parts) {
            class_1297 e = level.method_66347(id);
            if (e != null) e.method_31472();
        }
        parts.clear();
        shutters.clear();
    }

    /** Discards tagged entities that this run did not spawn. */
    static void onLoad(class_1297 e) {
        // `parts` only knows entities spawned in this run, so tagged ones loaded from before are
        // discarded.
        if (e.method_5752().contains(TAG) && !parts.contains(e.method_5667())) e.method_31472();
    }
}
