/*
 * Keeps a fixed set of two-block lockers in the world as pairs of display entities, a body centred
 * on the locker and a door placed at a hinge point, and animates the doors on request. tick drives
 * the work: every 20 ticks it builds lockers not yet in ready, 10 ticks later it restores
 * furniture at RETIRED spots, and on every tick it runs queued door steps that are due. The public
 * animations move the door at once and queue their remaining steps, after first dropping the steps
 * still pending for that locker. ready, retired, wrecked and the doors cache are shared static
 * state: reset makes the next ticks rebuild and re-retire everything, but only mend clears
 * wrecked.
 */
package ru.jalvifen.maniac;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7924;
import net.minecraft.class_8113;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Animated lockers: a body and a door display placed over two blocks at each
 * locker position, plus the furniture put back at former locker spots.
 */
public final class Lockers {

    /**
     * pos is the lower of the locker's two blocks; at and build treat pos.method_10084() as the
     * second block.
     */
    public record Locker(class_2338 pos, class_2350 facing) {
        /** Yaw the locker models are turned to for this facing. */
        float baseYaw() {
            // Only the three listed facings turn the model, and every other facing uses 0. The
            // hinge offset and the pivoted transforms are all built from this yaw.
            return switch (facing) {
                case field_11034 -> -90f;
                case field_11035 -> 180f;
                case field_11039 -> 90f;
                default -> 0f;
            };
        }
    }

    /**
     * The list is grouped by the y levels 1, 6 and 12, and each facing pair covers two
     * side-by-side lockers. Queue entries are matched by identity, so callers should pass these
     * exact instances, for example as returned by at.
     */
    public static final List<Locker> ALL = List.of(
            new Locker(new class_2338(6, 1, 76), class_2350.field_11034),
            new Locker(new class_2338(6, 1, 77), class_2350.field_11034),
            new Locker(new class_2338(6, 1, 108), class_2350.field_11034),
            new Locker(new class_2338(6, 1, 109), class_2350.field_11034),
            new Locker(new class_2338(8, 1, 52), class_2350.field_11039),
            new Locker(new class_2338(8, 1, 53), class_2350.field_11039),
            new Locker(new class_2338(26, 1, 76), class_2350.field_11035),
            new Locker(new class_2338(27, 1, 76), class_2350.field_11035),
            new Locker(new class_2338(30, 1, 96), class_2350.field_11034),
            new Locker(new class_2338(30, 1, 97), class_2350.field_11034),
            new Locker(new class_2338(49, 1, 96), class_2350.field_11035),
            new Locker(new class_2338(50, 1, 96), class_2350.field_11035),
            new Locker(new class_2338(70, 1, 97), class_2350.field_11039),
            new Locker(new class_2338(70, 1, 98), class_2350.field_11039),
            new Locker(new class_2338(77, 1, 78), class_2350.field_11043),
            new Locker(new class_2338(78, 1, 78), class_2350.field_11043),

            new Locker(new class_2338(26, 6, 102), class_2350.field_11034),
            new Locker(new class_2338(26, 6, 103), class_2350.field_11034),
            new Locker(new class_2338(37, 6, 53), class_2350.field_11035),
            new Locker(new class_2338(38, 6, 53), class_2350.field_11035),
            new Locker(new class_2338(38, 6, 79), class_2350.field_11039),
            new Locker(new class_2338(38, 6, 80), class_2350.field_11039),
            new Locker(new class_2338(46, 6, 94), class_2350.field_11043),
            new Locker(new class_2338(47, 6, 94), class_2350.field_11043),
            new Locker(new class_2338(66, 6, 110), class_2350.field_11043),
            new Locker(new class_2338(67, 6, 110), class_2350.field_11043),
            new Locker(new class_2338(68, 6, 73), class_2350.field_11034),
            new Locker(new class_2338(68, 6, 74), class_2350.field_11034),
            new Locker(new class_2338(69, 6, 53), class_2350.field_11035),
            new Locker(new class_2338(70, 6, 53), class_2350.field_11035),
            new Locker(new class_2338(70, 6, 92), class_2350.field_11039),
            new Locker(new class_2338(70, 6, 93), class_2350.field_11039),

            new Locker(new class_2338(47, 12, 53), class_2350.field_11035),
            new Locker(new class_2338(48, 12, 53), class_2350.field_11035),
            new Locker(new class_2338(59, 12, 55), class_2350.field_11043),
            new Locker(new class_2338(60, 12, 55), class_2350.field_11043)
    );

    /**
     * Former locker spots and the furniture block state to put back there.
     */
    private static final Map<class_2338, String> RETIRED = Map.ofEntries(
            Map.entry(new class_2338(80, 1, 47),
                    "skniro_furniture:pale_oak_plank_triple_cabinet[facing=west]"),
            Map.entry(new class_2338(80, 1, 48),
                    "skniro_furniture:pale_oak_plank_triple_cabinet[facing=west]"),
            Map.entry(new class_2338(80, 1, 49),
                    "skniro_furniture:pale_oak_plank_triple_cabinet[facing=west]"),
            Map.entry(new class_2338(43, 7, 49),
                    "skniro_furniture:pale_oak_wood_four_grid_cabinet[facing=east]"),
            Map.entry(new class_2338(43, 7, 50),
                    "skniro_furniture:pale_oak_wood_four_grid_cabinet[facing=east]"),
            Map.entry(new class_2338(44, 7, 51),
                    "skniro_furniture:pale_oak_wood_four_grid_cabinet[facing=north]"),
            Map.entry(new class_2338(45, 7, 51),
                    "skniro_furniture:pale_oak_wood_four_grid_cabinet[facing=north]"),
            Map.entry(new class_2338(34, 1, 57),
                    "skniro_furniture:pale_oak_wood_triple_cabinet[facing=south]"));

    /**
     * The displays are found again by these tags. This lets build reuse existing entities and lets
     * retire remove stale ones.
     */
    private static final String BODY_TAG = "psih_locker";
    private static final String DOOR_TAG = "psih_locker_door";
    /**
     * This is the door angle for passThrough. Negative angles open the door, and 0 is shut.
     */
    private static final float OPEN = -100f;

    /**
     * Positions of lockers whose body and door are both in place. The entry is removed to force a
     * rebuild on a later tick.
     */
    private static final Set<class_2338> ready = new HashSet<>();
    /** Lockers whose door has been torn off. */
    private static final Set<class_2338> wrecked = new HashSet<>();
    /**
     * RETIRED spots already handled, including those whose block state failed to parse, so each
     * spot is processed once per reset.
     */
    private static final Set<class_2338> retired = new HashSet<>();
    /**
     * Cache of each locker's door entity, keyed by locker pos. door checks it is still alive
     * before using it.
     */
    private static final Map<class_2338, class_8113.class_8122> doors = new HashMap<>();
    // fire tick, locker, door angle, duration, and optionally a full transform
    // to apply instead of a plain swing
    private static final List<Object[]> queue = new ArrayList<>();

    private Lockers() {
    }

    /**
     * Returns the locker covering either of its two blocks, or null for any other block. It does a
     * linear scan of ALL.
     */
    public static Locker at(class_2338 pos) {
        for (Locker l : ALL) {
            if (l.pos.equals(pos) || l.pos.method_10084().equals(pos)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Build and retire run on different phases of each 20-tick cycle, so they never share a tick:
     * ticks 40, 60 and so on build, and ticks 50, 70 and so on retire. Each pass retries only the
     * entries not yet recorded.
     */
    public static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        long now = server.method_3780();

        if (now % 20L == 0 && ready.size() < ALL.size()) {
            for (Locker l : ALL) {
                if (!ready.contains(l.pos) && standing(l)) {
                    build(level, l);
                }
            }
        }
        if (now % 20L == 10 && retired.size() < RETIRED.size()) {
            for (var e : RETIRED.entrySet()) {
                if (!retired.contains(e.getKey())) {
                    retire(level, e.getKey(), e.getValue());
                }
            }
        }
        // The queue is checked on every tick. An entry fires on the first tick where now is at
        // least its stored tick, and it is removed only when it fires.
        queue.removeIf(entry -> {
            if ((Long) entry[0] > now) {
                return false;
            }
            // Five-element entries come only from tearOff. They go straight to move and so skip
            // the wrecked check in swing, which would otherwise drop the fall of the torn door.
            if (entry.length > 4) {
                // A precomputed transform rather than a plain swing.
                move(level, (Locker) entry[1], (class_4590) entry[4], (Integer) entry[3]);
            } else {
                swing(level, (Locker) entry[1], (Float) entry[2], (Integer) entry[3]);
            }
            return true;
        });
    }

    private static boolean standing(Locker l) {
        // Lockers at y 11 and above, which is the y 12 group, are built only once WorldPatch
        // reports floor3.
        return l.pos.method_10264() < 11 || WorldPatch.has("floor3");
    }

    /**
     * wrecked is not cleared here, so torn-off doors come back as wrecked on rebuild until mend
     * runs.
     */
    public static void reset() {
        ready.clear();
        retired.clear();
        doors.clear();
        queue.clear();
    }

    /**
     * Sets up a locker and records it in ready only when both displays exist. If any step fails,
     * the locker is simply retried on the next build tick.
     */
    private static void build(class_3218 level, Locker l) {
        // Only while the chunk is loaded.
        if (!level.method_37116(class_1923.method_37232(l.pos))) {
            return; // retry later; do not record it as done
        }
        // Both blocks of the locker get the placeholder block the displays stand in.
        for (class_2338 block : List.of(l.pos, l.pos.method_10084())) {
            // Blocks are written only when they are not already field_10499, so repeated builds
            // leave matching blocks untouched.
            if (!level.method_8320(block).method_27852(class_2246.field_10499)) {
                level.method_8652(block, class_2246.field_10499.method_9564(), 3);
            }
        }

        // The body anchor is horizontally centred on the lower block at the height of its top
        // face, y + 1.0. For example, (6, 1, 76) gives (6.5, 2.0, 76.5).
        class_243 centre = new class_243(l.pos.method_10263() + 0.5, l.pos.method_10264() + 1.0, l.pos.method_10260() + 0.5);
        class_243 hinge = hinge(l, centre);

        class_8113.class_8122 body = display(level, centre, BODY_TAG, "locker_body");
        class_8113.class_8122 door = display(level, hinge, DOOR_TAG,
                wrecked.contains(l.pos) ? "locker_door_wrecked" : "locker_door");
        if (body == null || door == null) {
            return; // retry later; do not record it as done
        }
        // The duration is 0 here, unlike in move, so the resting pose is set without an animation.
        body.method_52524(0);
        body.method_48849(rotation(l.baseYaw()));
        door.method_52524(0);
        door.method_48849(rotation(l.baseYaw()));
        // Overwrites any stale cached entity with the door just found or spawned.
        doors.put(l.pos, door);
        ready.add(l.pos);
    }

    /**
     * Removes stale locker displays around a former locker spot and puts its
     * furniture block back.
     */
    private static void retire(class_3218 level, class_2338 pos, String furniture) {
        // An unloaded chunk leaves the spot out of retired, so the next retire tick tries again.
        if (!level.method_37116(class_1923.method_37232(pos))) {
            return;
        }
        // Remove our displays here unless they belong to a current locker.
        class_238 box = new class_238(pos).method_1012(0, 1, 0).method_1014(0.6);
        for (class_8113.class_8122 e : level.method_8390(class_8113.class_8122.class, box,
                e -> e.method_5752().contains(BODY_TAG) || e.method_5752().contains(DOOR_TAG))) {
            if (!belongsToCurrent(e.method_73189())) {
                e.method_31472();
            }
        }
        // The furniture only replaces the placeholder block, never a block changed since, and
        // never a block that is part of a current locker.
        try {
            var world = level.method_45448(class_7924.field_41254);
            class_2680 state = class_2259.method_41957(world, furniture, false).comp_622();
            for (class_2338 block : List.of(pos, pos.method_10084())) {
                if (level.method_8320(block).method_27852(class_2246.field_10499)
                        && at(block) == null) {
                    level.method_8652(block, state, 3);
                }
            }
        } catch (CommandSyntaxException ex) {
            JalvifenManiac.LOGGER.warn("[lockers] cannot restore {} at {}", furniture, pos, ex);
        }
        // The spot is recorded even when the parse fails, so a bad state string is warned about
        // once rather than on every retire tick.
        retired.add(pos);
    }

    private static boolean belongsToCurrent(class_243 at) {
        for (Locker l : ALL) {
            class_243 centre = new class_243(l.pos.method_10263() + 0.5,
                    l.pos.method_10264() + 1.0, l.pos.method_10260() + 0.5);
            // A display counts as belonging to a locker when method_1025 from its position to that
            // locker's centre or hinge is under 0.04.
            if (centre.method_1025(at) < 0.04 || hinge(l, centre).method_1025(at) < 0.04) {
                return true;
            }
        }
        return false;
    }

    /**
     * The offset (0.4375, 0, -0.5) is turned by the locker's yaw. For field_11034, yaw -90 gives
     * cos 0 and sin -1, so the hinge is at centre + (0.5, 0, 0.4375), which is (7.0, 2.0, 76.9375)
     * for pos (6, 1, 76).
     */
    private static class_243 hinge(Locker l, class_243 centre) {
        double r = Math.toRadians(l.baseYaw());
        double hx = 0.4375;
        double hz = -0.5;
        return new class_243(centre.field_1352 + hx * Math.cos(r) + hz * Math.sin(r), centre.field_1351,
                centre.field_1350 - hx * Math.sin(r) + hz * Math.cos(r));
    }

    /**
     * Returns the single display with the given tag near the point, spawning one if there is none,
     * and always re-applies the model. This lets build and dent swap models on an existing entity.
     * It returns null only when spawning fails.
     */
    private static class_8113.class_8122 display(class_3218 level, class_243 at, String tag, String model) {
        // The search box reaches 0.2 from the point, so a display that has drifted further away is
        // not found and a new one is spawned.
        class_238 box = new class_238(at, at).method_1014(0.2);
        List<class_8113.class_8122> found = level.method_8390(class_8113.class_8122.class, box, e -> e.method_5752().contains(tag));
        // Keeps the first match and removes the rest, so duplicates left by earlier runs
        // disappear.
        for (int i = 1; i < found.size(); i++) {
            found.get(i).method_31472();
        }
        class_8113.class_8122 e;
        if (found.isEmpty()) {
            e = class_1299.field_42456.method_5883(level, class_3730.field_16462);
            if (e == null) {
                return null;
            }
            e.method_5780(tag);
            e.method_5814(at.field_1352, at.field_1351, at.field_1350);
            level.method_8649(e);
        } else {
            e = found.get(0);
        }
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, PsihNet.id(model));
        e.method_48897(stack);
        e.method_48861(0.6f);
        return e;
    }

    /**
     * The model is offset by 180 degrees from the locker yaw. pivoted adds the same half turn with
     * rotateY(PI).
     */
    private static class_4590 rotation(float yaw) {
        return new class_4590(null, new Quaternionf().rotationY((float) Math.toRadians(yaw + 180f)), null, null);
    }

    /**
     * Turns the door by angle from shut; does nothing once the door is torn off.
     */
    private static void swing(class_3218 level, Locker l, float angle, int ticks) {
        if (wrecked.contains(l.pos)) {
            return;
        }
        move(level, l, rotation(l.baseYaw() + angle), ticks);
    }

    /**
     * Unlike swing, this ignores wrecked. It rebuilds a missing door through door, and does
     * nothing if that still yields none.
     */
    private static void move(class_3218 level, Locker l, class_4590 to, int ticks) {
        class_8113.class_8122 door = door(level, l);
        if (door == null) {
            return;
        }
        // Start interpolating right away, over the given ticks.
        door.method_52525(0);
        door.method_52524(ticks);
        door.method_48849(to);
    }

    /**
     * The locker's door display, rebuilt if it is missing or has been removed.
     */
    private static class_8113.class_8122 door(class_3218 level, Locker l) {
        // When the cached door is missing or removed, the locker leaves ready and build runs at
        // once. If build cannot finish, for example in an unloaded chunk, the caller may get null.
        class_8113.class_8122 door = doors.get(l.pos);
        if (door == null || door.method_31481()) {
            ready.remove(l.pos);
            build(level, l);
            door = doors.get(l.pos);
        }
        return door;
    }

    /**
     * A transform that turns the model about point (in its own frame), adds
     * shift, and then faces it like the locker.
     */
    private static class_4590 pivoted(Locker l, Quaternionf turn, Vector3f point, Vector3f shift) {
        // The translation is face(point - turn(point) + shift), which keeps point fixed under turn
        // before shifting. With an identity turn the model only moves by the rotated shift.
        Quaternionf face = new Quaternionf().rotationY((float) Math.toRadians(l.baseYaw()));
        Vector3f moved = face.transform(new Vector3f(point)
                .sub(turn.transform(new Vector3f(point))).add(shift));
        return new class_4590(moved, new Quaternionf(face).mul(turn).rotateY((float) Math.PI), null, null);
    }

    /**
     * Queues a plain swing. The delay is counted from the now passed in, not from when the entry
     * runs.
     */
    private static void later(Locker l, int delay, float angle, int ticks, long now) {
        queue.add(new Object[]{now + delay, l, angle, ticks});
    }

    // Each animation first drops the steps still pending for the same locker.

    /**
     * Swings the door wide open and shuts it again.
     */
    public static void passThrough(class_3218 level, Locker l) {
        long now = level.method_8503().method_3780();
        // Only entries holding this exact Locker object are dropped.
        queue.removeIf(entry -> entry[1] == l);
        swing(level, l, OPEN, 4);
        // Opens to -100 over 4 ticks, then shuts at now + 11 over 5 ticks, which leaves a 7-tick
        // hold.
        later(l, 11, 0, 5, now);
    }

    /** A short rattle of a shut door. */
    public static void rattle(class_3218 level, Locker l) {
        long now = level.method_8503().method_3780();
        queue.removeIf(entry -> entry[1] == l);
        // Steps fire at +0, +2, +4 and +6, going to -7, 0, -4 and 0 degrees, each over 2 ticks.
        swing(level, l, -7f, 2);
        later(l, 2, 0f, 2, now);
        later(l, 4, -4f, 2, now);
        later(l, 6, 0f, 2, now);
    }

    /** Whether this locker's door has been torn off. */
    public static boolean wrecked(Locker l) {
        return wrecked.contains(l.pos);
    }

    /**
     * Heavy blows that jolt the door.
     */
    public static void batter(class_3218 level, Locker l) {
        if (wrecked.contains(l.pos)) {
            return; // the door is gone
        }
        long now = level.method_8503().method_3780();
        queue.removeIf(entry -> entry[1] == l);
        // The same pattern as rattle with larger angles, -16 and -8, and a final 3-tick close. It
        // returns early before clearing the queue, so a wrecked locker's pending steps are kept.
        swing(level, l, -16f, 2);
        later(l, 2, 0f, 2, now);
        later(l, 4, -8f, 2, now);
        later(l, 6, 0f, 3, now);
    }

    /**
     * Tears the door off: it shows the wrecked model, tips out about its bottom
     * edge and then falls flat, turned by yaw. It stays off until {@link #mend()}.
     */
    public static void tearOff(class_3218 level, Locker l, float yaw) {
        class_8113.class_8122 door = door(level, l);
        if (door == null) {
            return;
        }
        long now = level.method_8503().method_3780();
        // Pending swings are dropped before the locker is marked wrecked, so nothing queued
        // earlier can move the torn door again.
        queue.removeIf(entry -> entry[1] == l);
        wrecked.add(l.pos);
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, PsihNet.id("locker_door_wrecked"));
        door.method_48897(stack);

        Vector3f edge = new Vector3f(0f, -1f, 0f); // the door's bottom edge
        // First tips 35 degrees about the bottom edge over 3 ticks. When that finishes, the queued
        // step lays the door flat at -90 degrees, turned by yaw and nudged by a small shift.
        move(level, l, pivoted(l, new Quaternionf().rotationX((float) Math.toRadians(-35)), edge, new Vector3f()), 3);
        class_4590 down = pivoted(l, new Quaternionf().rotationY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(-90)), edge, new Vector3f(0f, 0.01f, -0.04f));
        queue.add(new Object[]{now + 3, l, 0f, 3, down});
    }

    /**
     * Shows the wrecked body model, tilted slightly about its lower edge.
     */
    public static void dent(class_3218 level, Locker l) {
        // Uses the same anchor as build. A later rebuild, for example after mend, swaps back to
        // locker_body and clears the tilt.
        class_243 centre = new class_243(l.pos.method_10263() + 0.5, l.pos.method_10264() + 1.0, l.pos.method_10260() + 0.5);
        class_8113.class_8122 body = display(level, centre, BODY_TAG, "locker_body_wrecked");
        if (body == null) {
            return;
        }
        body.method_52525(0);
        body.method_52524(3);
        // Tilts 5 degrees about (0, -1, -0.5) over 3 ticks.
        body.method_48849(pivoted(l, new Quaternionf().rotationX((float) Math.toRadians(-5)),
                new Vector3f(0f, -1f, -0.5f), new Vector3f()));
    }

    /** Restores all torn-off doors. */
    public static void mend() {
        // Each torn locker is dropped from ready, so the next build tick restores locker_door on
        // the existing entity and resets its pose.
        for (class_2338 pos : wrecked) {
            ready.remove(pos); // rebuilt on a later tick
        }
        // Drops queued steps, including a pending fall from tearOff, for every locker that was
        // wrecked.
        queue.removeIf(entry -> wrecked.contains(((Locker) entry[1]).pos));
        wrecked.clear();
    }

    /**
     * Opens the door wide for a search and shuts it after holdTicks.
     */
    public static void search(class_3218 level, Locker l, int holdTicks) {
        long now = level.method_8503().method_3780();
        queue.removeIf(entry -> entry[1] == l);
        // Opens to -105 over 6 ticks. If holdTicks is under 6, shutting begins before the door is
        // fully open.
        swing(level, l, -105f, 6);
        later(l, holdTicks, 0f, 8, now);
    }
}
