package ru.jalvifen.maniac.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5819;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import ru.jalvifen.maniac.Delusions;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Phantom copies of real players, shown on the client during a delusion.
 *
 * Each copy wears the skin of a real player from the tab list and appears 6 to 15
 * blocks away: either in plain sight at the player's side or behind, walking about,
 * or hidden behind cover, peeking out. It leaves when the player comes close, goes
 * far, stares at it, or when its time runs out.
 *
 * The entities are spawned on the client only, under random uuids; the server is
 * not involved.
 */
@Environment(EnvType.CLIENT)
final class FakeFriends {
    /**
     * Entity ids for phantom copies count down from here.
     */
    private static final int BASE_ID = -67_200;
    /**
     * At most two copies exist at once; quota and spawned count per delusion, serial never resets
     * and only feeds entity ids.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();
    private static final List<Copy> copies = new ArrayList<>();
    private static int quota;
    private static int spawned;
    private static int serial;
    private static long nextSpawn;

    private FakeFriends() {}

    /** Schedules two or three copies for this delusion. */
    static void start(long ms) {
        // method_43048(2) gives 0 or 1, so the quota is 2 or 3.
        quota = 2 + RANDOM.method_43048(2);
        spawned = 0;
        // The first copy arrives 1.2 to 2.7 seconds after the delusion starts.
        nextSpawn = ms + 1_200 + RANDOM.method_43048(1_500);
    }

    /** The delusion has ended: no more spawns, and the current copies are due to leave. */
    static void stop() {
        quota = 0;
        // Copies leave once out of sight, or a few seconds later.
        for (Copy copy : copies) copy.until = Math.min(copy.until, class_156.method_658());
    }

    /** Removes every copy from the world. */
    static void reset() {
        class_310 mc = class_310.method_1551();
        for (Copy copy : copies) {
            // Only copies in the current world are removed from it; the rest are simply forgotten.
            if (mc.field_1687 != null && copy.method_73183() == mc.field_1687) {
                mc.field_1687.method_2945(copy.method_5628(), class_1297.class_5529.field_26999);
            }
        }
        copies.clear();
        quota = 0;
        Delusions.fakeIds = Set.of();
    }

    /** Appearance and behavior, once per client tick. */
    static void tick(class_310 mc, long ms) {
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            // With the world gone its entities went too, so the list is just dropped.
            copies.clear();
            Delusions.fakeIds = Set.of();
            return;
        }

        // Departures first, then new arrivals.
        for (int i = copies.size() - 1; i >= 0; i--) {
            Copy copy = copies.get(i);
            // A copy no longer in the current world, or already removed, leaves as "gone" without
            // asking leave().
            String why = copy.method_73183() == mc.field_1687 && !copy.method_31481()
                    ? copy.leave(player, ms) : "gone";
            if (why == null) continue;
            // A 60% chance.
            if (why.equals("stared") && RANDOM.method_43057() < 0.6f) {
                // Sometimes a whisper where the copy stood.
                mc.method_1483().method_4873(new class_1109(
                        PsihNet.id("scare.whisper"), class_3419.field_15251,
                        0.5f, 0.85f,
                        RANDOM, false, 0, class_1113.class_1114.field_5476,
                        copy.method_23317(), copy.method_23320(), copy.method_23321(), false));
            }
            if (copy.method_73183() == mc.field_1687) {
                mc.field_1687.method_2945(copy.method_5628(), class_1297.class_5529.field_26999);
            }
            copies.remove(i);
            syncIds();
            // A pause after each departure.
            nextSpawn = Math.max(nextSpawn, ms + 2_500 + RANDOM.method_43048(2_500));
        }

        if (spawned < quota && copies.size() < 2 && ms >= nextSpawn) {
            // A failed attempt does not count and is retried a second later.
            nextSpawn = ms + 1_000;
            if (spawn(mc, player, ms)) {
                spawned++;
                // After a successful spawn, the next comes 3.5 to 7 seconds later.
                nextSpawn = ms + 3_500 + RANDOM.method_43048(3_500);
            }
        }
    }

    /** Spawns one copy of a real player at a checked spot. */
    private static boolean spawn(class_310 mc, class_746 player, long ms) {
        class_640 info = pickFriend(mc, player);
        if (info == null) return false;

        // Either peek out from behind cover, or appear in plain sight at the side or behind.
        boolean peek = RANDOM.method_43057() < 0.4f;
        class_243[] spot = peek ? cornerSpot(mc.field_1687, player) : edgeSpot(mc.field_1687, player);
        if (spot == null) return false;

        Copy copy = new Copy(mc.field_1687,
                new GameProfile(UUID.randomUUID(), info.method_2966().name()), info.method_2966().id());
        // Ids run from -67200 down to -68199 and then repeat.
        copy.method_5838(BASE_ID - (serial++ % 1_000));

        class_243 at = spot[0];
        // Walkers face where they are heading, peekers face the player.
        float yaw = yawTo(at, peek ? player.method_73189() : spot[1]);
        copy.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0.0f);
        copy.method_5847(yaw);
        copy.method_5636(yaw);
        copy.field_6259 = yaw;
        copy.field_6220 = yaw;
        copy.peek = peek;
        copy.target = spot[1];
        copy.born = ms;
        // Each copy lives 9 to 16 seconds before it wants to leave.
        copy.until = ms + 9_000 + RANDOM.method_43048(7_000);
        // Speed is 0.09 to 0.13 blocks per tick.
        copy.speed = 0.09f + RANDOM.method_43057() * 0.04f;

        mc.field_1687.method_53875(copy);
        copies.add(copy);
        syncIds();
        return true;
    }

    /** Publishes the copies' uuids as an immutable set. */
    private static void syncIds() {
        Set<UUID> ids = new HashSet<>();
        for (Copy copy : copies) ids.add(copy.method_5667());
        // The field is replaced with a finished immutable set, so readers never see one being
        // filled.
        Delusions.fakeIds = Set.copyOf(ids);
    }

    /**
     * A real player from the tab list other than the local one and not a spectator,
     * preferably one not already shown. Falls back to the local player's own entry.
     */
    private static class_640 pickFriend(class_310 mc, class_746 player) {
        class_634 conn = mc.method_1562();
        if (conn == null) return null;
        List<class_640> pool = new ArrayList<>();
        for (class_640 info : conn.method_2880()) {
            if (info.method_2966().id().equals(player.method_5667())) continue;
            if (info.method_2958() == class_1934.field_9219) continue;
            boolean shown = false;
            for (Copy copy : copies) {
                if (copy.real.equals(info.method_2966().id())) shown = true;
            }
            if (!shown) pool.add(info);
        }
        // Everyone is already shown: repeats are allowed.
        if (pool.isEmpty()) {
            for (class_640 info : conn.method_2880()) {
                if (!info.method_2966().id().equals(player.method_5667())
                        && info.method_2958() != class_1934.field_9219) pool.add(info);
            }
        }
        // With no other eligible player, the local player's own entry is used; that may still be
        // null.
        if (pool.isEmpty()) return conn.method_2871(player.method_5667());
        return pool.get(RANDOM.method_43048(pool.size()));
    }

    /*
     * Where to appear: at a distance from 6 to 15 blocks, behind the player or at the side,
     * in line of sight but not in front of where the player looks.
     */
    private static class_243[] edgeSpot(class_638 level, class_746 player) {
        class_243 eye = player.method_33571();
        class_243 look = flat(player.method_5828(1.0F));
        for (int i = 0; i < 48; i++) {
            class_243 at = around(player.method_73189(), 6, 15);
            // A dot product above 0.5 means within 60 degrees of the horizontal look direction.
            if (flat(at.method_1020(player.method_73189())).method_1026(look) > 0.5) continue; // in front
            if (!standable(level, at)) continue;
            // The line of sight goes to head height, 1.6 blocks above the feet.
            if (!sees(level, player, eye, at.method_1031(0, 1.6, 0))) continue;
            // Somewhere to walk to, still 6 to 15 blocks from the player.
            class_243 to = walkTarget(level, player, at);
            if (to == null) continue;
            return new class_243[] {at, to};
        }
        // After 48 misses spawn() fails and is retried a second later.
        return null;
    }

    /** A spot hidden from the player, next to a visible one the copy can peek out to. */
    private static class_243[] cornerSpot(class_638 level, class_746 player) {
        class_243 eye = player.method_33571();
        for (int i = 0; i < 48; i++) {
            // At most 13 blocks, so the peek spot 1.2 blocks further still lies within about 14.2.
            class_243 at = around(player.method_73189(), 6, 13);
            if (!standable(level, at)) continue;
            if (sees(level, player, eye, at.method_1031(0, 1.6, 0))) continue;
            // A visible spot one step away.
            for (int j = 0; j < 8; j++) {
                // Eight directions 45 degrees apart, each 1.2 blocks out.
                double angle = j * Math.PI / 4;
                class_243 out = at.method_1031(Math.cos(angle) * 1.2, 0, Math.sin(angle) * 1.2);
                if (standable(level, out) && sees(level, player, eye, out.method_1031(0, 1.6, 0))
                        && clearPath(level, at, out)) {
                    return new class_243[] {at, out};
                }
            }
        }
        return null;
    }

    /**
     * A walk target at least 3 blocks from {@code from}, 6 to 15 blocks from the player,
     * reachable in a straight line.
     */
    private static class_243 walkTarget(class_638 level, class_746 player, class_243 from) {
        for (int i = 0; i < 16; i++) {
            // Up to 7 blocks each way on both axes, at the same height.
            class_243 to = from.method_1031((RANDOM.method_43058() - 0.5) * 14, 0,
                    (RANDOM.method_43058() - 0.5) * 14);
            double d = to.method_1022(player.method_73189());
            if (d < 6 || d > 15 || to.method_1022(from) < 3) continue;
            if (!standable(level, to) || !clearPath(level, from, to)) continue;
            return to;
        }
        return null;
    }

    private static class_243 around(class_243 center, double min, double max) {
        double a = RANDOM.method_43058() * Math.PI * 2;
        double d = min + RANDOM.method_43058() * (max - min);
        return new class_243(center.field_1352 + Math.cos(a) * d, center.field_1351, center.field_1350 + Math.sin(a) * d);
    }

    /** Room for a player-sized body, and solid ground below. */
    static boolean standable(class_638 level, class_243 at) {
        // A 0.6 wide, 1.8 tall box, starting 0.01 above the feet so the ground itself does not
        // count as a collision.
        class_238 box = new class_238(at.field_1352 - 0.3, at.field_1351 + 0.01, at.field_1350 - 0.3,
                at.field_1352 + 0.3, at.field_1351 + 1.8, at.field_1350 + 0.3);
        if (!level.method_52569(null, box)) return false;
        // The block 0.2 below the feet must have a non-empty collision shape.
        class_2338 below = class_2338.method_49637(at.field_1352, at.field_1351 - 0.2, at.field_1350);
        return !level.method_8320(below)
                .method_26220(level, below).method_1110();
    }

    /**
     * Whether every half block along the straight line between two spots is standable.
     */
    private static boolean clearPath(class_638 level, class_243 from, class_243 to) {
        double len = from.method_1022(to);
        // Only inner points are checked: for a length of 2.3, at 0.5, 1, 1.5 and 2; callers check
        // both ends themselves.
        for (double t = 0.5; t < len; t += 0.5) {
            if (!standable(level, from.method_35590(to, t / len))) return false;
        }
        return true;
    }

    /** Whether no block lies between the eye and the point. */
    private static boolean sees(class_638 level, class_1297 viewer, class_243 eye, class_243 point) {
        // A miss means nothing stopped the ray.
        return level.method_17742(new class_3959(eye, point,
                class_3959.class_3960.field_23142, class_3959.class_242.field_1348, viewer))
                .method_17783() == class_239.class_240.field_1333;
    }

    private static class_243 flat(class_243 v) {
        class_243 h = new class_243(v.field_1352, 0, v.field_1350);
        // A nearly vertical vector (squared length under 1e-4) falls back to +z instead of
        // normalizing a zero vector.
        return h.method_1027() < 1.0e-4 ? new class_243(0, 0, 1) : h.method_1029();
    }

    private static float yawTo(class_243 from, class_243 to) {
        // Yaw 0 faces +z: toward (0, 0, 1) atan2 gives 90 degrees, minus 90 is 0.
        return (float) (class_3532.method_15349(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352)
                * 57.2957763671875) - 90;
    }

    /**
     * A client-only copy of a real player. It walks about or peeks out, and cannot be
     * pushed, hit or collided with.
     */
    @Environment(EnvType.CLIENT)
    static final class Copy extends class_745 {
        /** Uuid of the real player being copied. */
        final UUID real;

        // Where it walks to, or the spot it peeks out to.
        class_243 target;
        boolean peek;
        long born;
        /**
         * Past this time the copy leaves once out of view, or 4 seconds later regardless.
         */
        long until;
        float speed;
        /**
         * Net ticks of being stared at.
         */
        private int stared;
        private int blocked;
        private int stepTicks;

        Copy(class_638 level, GameProfile profile, UUID real) {
            super(level, profile);
            this.real = real;
        }

        /**
         * The real player's current skin, or the profile's skin when that player is
         * not in the tab list.
         */
        @Override
        public class_8685 method_52814() {
            // Looked up on every call, so a skin change of the real player shows at once.
            class_634 conn = class_310.method_1551().method_1562();
            class_640 info = conn == null ? null : conn.method_2871(real);
            return info != null ? info.method_52810() : super.method_52814();
        }

        @Override
        public boolean method_5863() {
            return false;
        }

        @Override
        public boolean method_5810() {
            return false;
        }

        @Override
        public boolean method_30948(class_1297 other) {
            return false;
        }

        @Override
        public void method_6007() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;

            class_243 eye = mc.field_1724.method_33571();
            class_243 pos = method_73189();
            float toPlayer = yawTo(pos, mc.field_1724.method_73189());

            if (!peek && target != null) {
                // Within 0.5 blocks (0.25 squared) of the target, or blocked for more than two
                // steps in a row: pick a new target.
                if (pos.method_1025(target) < 0.25 || blocked > 2) {
                    class_243 next = walkTarget((class_638) method_73183(), mc.field_1724, pos);
                    if (next == null) {
                        // Returns before any turning, so the copy freezes in place.
                        target = null; // nowhere to go - stands still
                        return;
                    }
                    target = next;
                    blocked = 0;
                }
                if (!move(pos, target, speed)) blocked++;

                // The body faces the walking direction; the head turns to the player when
                // near, at most 70 degrees off the body.
                float heading = yawTo(pos, target);
                // The body turns at most 10 degrees per tick.
                method_36456(class_3532.method_15388(method_36454(), heading, 10.0F));
                // Within 11 blocks the head looks at the player, otherwise along the walk.
                float head = mc.field_1724.method_5739(this) < 11.0F ? toPlayer : heading;
                method_5847(class_3532.method_15388(method_5791(),
                        method_36454()
                        + class_3532.method_15363(class_3532.method_15393(head - method_36454()), -70.0F, 70.0F), 8.0F));
                method_36457(0.0F);
            } else {
                // A peeker creeps to its spot and stops there.
                if (target != null && pos.method_1025(target) > 0.04) {
                    // A peeker creeps at no more than 0.06 blocks per tick.
                    move(pos, target, Math.min(speed, 0.06f));
                }
                // Turn to face the player.
                method_36456(class_3532.method_15388(method_36454(), toPlayer, 12.0F));
                method_5847(class_3532.method_15388(method_5791(), toPlayer, 15.0F));
                // Tilt the head toward the player's eyes.
                method_36457((float) -(class_3532.method_15349(eye.field_1351 - method_23320(),
                        Math.max(0.5, Math.hypot(eye.field_1352 - method_23317(), eye.field_1350 - method_23321())))
                        * 57.2957763671875));
            }
        }

        /**
         * One step toward the waypoint. Returns false if the step leads into
         * a wall - it stands still for a moment and will ask in the next one.
         */
        private boolean move(class_243 pos, class_243 to, float step) {
            class_243 delta = new class_243(to.field_1352 - pos.field_1352, 0, to.field_1350 - pos.field_1350);
            double len = delta.method_1033();
            // Already at the waypoint counts as a successful step.
            if (len < 1.0e-3) return true;
            // The step is capped at the remaining distance so it never overshoots.
            class_243 next = pos.method_1019(delta.method_1021(Math.min(step, len) / len));
            // A blocked step leaves the position unchanged.
            if (!standable((class_638) method_73183(), next)) return false;
            method_33574(next);
            if (++stepTicks >= 9) { // a light footstep once every 0.45 seconds
                stepTicks = 0;
                class_2338 below = class_2338.method_49637(next.field_1352, next.field_1351 - 0.2, next.field_1350);
                class_2498 sound = method_73183().method_8320(below).method_26231();
                method_73183().method_8486(next.field_1352, next.field_1351, next.field_1350, sound.method_10594(),
                        class_3419.field_15248, sound.method_10597() * 0.15f, sound.method_10599(), false);
            }
            return true;
        }

        /**
         * Why the copy leaves, or {@code null} if it stays. Being stared at may leave
         * a whisper behind.
         */
        String leave(class_746 player, long ms) {
            double d = player.method_5739(this);
            // Under 3 blocks it leaves as "close", over 26 as "far".
            if (d < 3) return "close";
            if (d > 26) return "far";

            class_243 eye = player.method_33571();
            class_243 head = method_33571();
            class_243 to = head.method_1020(eye);
            double len = to.method_1033();
            // In view: within 60 degrees of the look direction and unobstructed; the 0.1 floor
            // avoids dividing by a near-zero length.
            boolean inView = len > 0.1
                    && player.method_5828(1.0F).method_1026(to.method_1021(1 / len)) > 0.5
                    && sees((class_638) method_73183(), player, eye, head);
            // Looking almost straight at the head.
            boolean staring = inView
                    && player.method_5828(1.0F).method_1026(to.method_1021(1 / len)) > 0.97;
            // Counts up while stared at and down otherwise, so more than 20 net ticks, about a
            // second, are needed.
            stared = staring ? stared + 1 : Math.max(0, stared - 1);
            if (stared > 20) return "stared";

            // Once time is up it leaves when unseen, or 4 seconds later anyway.
            if (ms > until && (!inView || ms > until + 4_000)) return "time";
            return null;
        }
    }
}
