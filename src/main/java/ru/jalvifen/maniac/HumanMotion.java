package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/** Records how doctors move during a game and turns that into habits which Mover plays back:
 *  stops, look-arounds, sidesteps, crouch-bobs, the usual pitch and the head wobble. */
public final class HumanMotion {
    private HumanMotion() {}

    private static final int KEEP = 1200;          // ~1 min of own samples per player
    private static final float MOVING = 0.06F;     // blocks/tick
    private static final float STILL = 0.015F;
    private static final int SURE = 400;           // samples for full confidence (~20 s walking)
    private static final int LONGEST_STOP = 120;   // a longer "stop" was standing somewhere — not a habit

    /**
     * Keyed by player UUID; entries are cleared when no game runs and, every 200 ticks, for
     * players no longer online.
     */
    private static final Map<UUID, Track> tracks = new HashMap<>();

    private static final class Track {
        final float[] fwd = new float[KEEP];   // per-tick displacement in the body frame, blocks
        final float[] left = new float[KEEP];
        final float[] turn = new float[KEEP];
        final float[] pitch = new float[KEEP];
        final boolean[] crouch = new boolean[KEEP];
        /**
         * Total samples ever written; the slot is written % KEEP, so only the latest KEEP samples
         * can be read back.
         */
        int written;
        int still;          // consecutive ticks with almost no XZ movement and little turning
        boolean on;         // stamped last sample a tick before — false across "on-duty" gaps
        double x, z;        // previous sample, to reject teleports
        float yaw;
    }

    /** Samples every doctor's movement each tick while a game runs. */
    static void tick(MinecraftServer server) {
        if (!ManiacManager.gameActive(server)) {
            // Outside a game nothing is kept, so every doctor starts a new game from the defaults.
            if (!tracks.isEmpty()) tracks.clear();
            return;
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            Track t = tracks.get(p.method_5667());
            boolean onDuty = ManiacManager.isDoctor(p) && !Hiding.isHidden(p) && !Capture.held(p);
            if (!onDuty) {
                if (t != null) t.on = false;        // off duty — the next sample starts a new run
                continue;
            }
            if (t == null) tracks.put(p.method_5667(), t = new Track());
            double dx = p.method_23317() - t.x, dz = p.method_23321() - t.z;
            float yaw = p.method_36454();
            // A sudden jump (a teleport) would write absurd samples, so anything of 2 blocks
            // a tick or more is skipped, and so is standing still for longer than a stop.
            float turn = class_3532.method_15393(yaw - t.yaw);
            // Counts ticks in a row with under 0.015 blocks of movement and under 3° of turn; any
            // bigger move or turn resets it to 0.
            t.still = dx * dx + dz * dz < STILL * STILL && Math.abs(turn) < 3F ? t.still + 1 : 0;
            // The first tick of a run only stores the position, because on is false, so the gap
            // since the last duty never becomes a sample. The +1 lets a long wait leave 121 still
            // samples, one more than LONGEST_STOP, so habits() rejects it instead of counting it
            // as a 120-tick stop.
            if (t.on && dx * dx + dz * dz < 4.0 && t.still <= LONGEST_STOP + 1) {
                // Rebase movement into the body frame: forward and sideways relative to the yaw.
                float r = yaw * 0.017453292F;
                int i = t.written % KEEP;
                // Forward is (-sin yaw, cos yaw) and left is (cos yaw, sin yaw). At yaw 0 a step
                // of dz = 0.2 gives fwd 0.2 and left 0; at yaw 90 a step of dx = -0.2 also gives
                // fwd 0.2.
                t.fwd[i] = (float) (-dx * class_3532.method_15374(r) + dz * class_3532.method_15362(r));
                t.left[i] = (float) (dx * class_3532.method_15362(r) + dz * class_3532.method_15374(r));
                t.turn[i] = turn;
                t.pitch[i] = p.method_36455();
                t.crouch[i] = p.method_5715();
                t.written++;
            }
            // Set even when the sample was rejected, so a run carries on through teleports and
            // long stops.
            t.on = true;
            t.x = p.method_23317();
            t.z = p.method_23321();
            t.yaw = yaw;
        }
        // Drop the tracks of players who left; once per 10 s is plenty.
        if (server.method_3780() % 200 == 0) {
            tracks.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        }
    }

    /** What we took note of — from the player's own hand. */
    public record Habits(float stopsPerMin, int[] stops,         // lengths of real still waits, ticks
                         float looksPerMin, float[][] looks,     // yaw deltas around the start, degrees
                         float sidestepsPerMin, int[] sidesteps, // lengths of strafe runs, ticks
                         float bobsPerMin, boolean[][] bobs,     // shift on/off sequences
                         float pitch, float pitchSpread,         // where he holds the mouse while walking
                         float jitter) {}                        // wobble while walking straight, degrees/tick

    /**
     * Every array here except bobs has at least one entry, which Mover relies on when it draws.
     * There are no bob sequences, so bobbing only ever comes from measurement.
     */
    private static final Habits USUAL = new Habits(2.5F, new int[]{16, 28, 45}, 3.0F,
            new float[][]{glance(100), glance(-80)}, 0.8F, new int[]{8, 12}, 0.0F, new boolean[0][],
            10F, 7F, 0.7F);

    /** Smoothstep look there and back: quick to the side, a pause to watch, slowly back to
     *  the start. */
    private static float[] glance(float to) {
        // There are 24 frames: the look rises over frames 0..5, holds 6..13 and falls over 14..23.
        // With to = 100, frame 3 has k = 0.5 and gives 50°; the last frame has k = 0.1 and gives
        // 2.8°.
        float[] c = new float[24];
        for (int i = 0; i < c.length; i++) {
            float k = i < 6 ? i / 6f : i < 14 ? 1 : 1 - (i - 14) / 10f;
            c[i] = to * k * k * (3 - 2 * k);
        }
        return c;
    }

    /** Habits for a player — honest measurements replace the cold-start defaults gradually. */
    static Habits habits(UUID id) {
        Track t = tracks.get(id);
        int n = t == null ? 0 : Math.min(t.written, KEEP);
        if (n < 100) return USUAL;                       // too few samples yet
        float[] speed = new float[n], turn = new float[n], pitch = new float[n];
        float[] fwd = new float[n], left = new float[n];
        boolean[] crouch = new boolean[n];
        for (int j = 0; j < n; j++) {
            // Starting at written - n puts the ring back in time order; before it wraps, n equals
            // written and this is just j.
            int i = (t.written - n + j) % KEEP;          // oldest first
            fwd[j] = t.fwd[i];
            left[j] = t.left[i];
            speed[j] = class_3532.method_15355(fwd[j] * fwd[j] + left[j] * left[j]);
            turn[j] = t.turn[i];
            pitch[j] = t.pitch[i];
            crouch[j] = t.crouch[i];
        }
        // Buffer length in minutes, since 1200 samples make one minute: 600 samples with 3 stops
        // give 6 stops a minute.
        float min = n / 1200f;

        int walking = 0;
        double pitchSum = 0, pitchSq = 0, jitterSum = 0;
        int jitterN = 0;
        for (int j = 0; j < n; j++) {
            if (speed[j] < MOVING) continue;
            walking++;
            pitchSum += pitch[j];
            pitchSq += pitch[j] * pitch[j];
            if (Math.abs(turn[j]) < 6) {                 // straight-line samples only
                jitterSum += Math.abs(turn[j]);
                jitterN++;
            }
        }

        // A stop is a run of almost no movement lasting 6..120 ticks.
        List<Integer> stops = new ArrayList<>();
        for (int j = 1; j < n; ) {
            if (speed[j] >= STILL) { j++; continue; }
            int k = j;
            while (k < n && speed[k] < STILL) k++;
            if (k < n && k - j >= 6 && k - j <= LONGEST_STOP) stops.add(k - j);   // not the tail of the session
            j = k;
        }

        // A look-around turns away from a calm heading and comes back to it.
        List<float[]> looks = new ArrayList<>();
        float[] yaw = new float[n];
        // Heading relative to the oldest sample; only differences are used, so the starting value
        // does not matter.
        for (int j = 1; j < n; j++) yaw[j] = yaw[j - 1] + turn[j];
        for (int j = 0; j < n - 10; j++) {
            if (Math.abs(turn[j]) > 3) continue;         // must start from a calm heading
            // Within 30 ticks of the start the yaw must be 75° or more away, and within 70 ticks
            // it must be back to within 25° of the start.
            int far = -1;
            for (int m = j + 1; m < Math.min(n, j + 30); m++)
                if (Math.abs(yaw[m] - yaw[j]) >= 75) { far = m; break; }
            if (far < 0) continue;
            int back = -1;
            for (int k = far; k < Math.min(n, j + 70); k++)
                if (Math.abs(yaw[k] - yaw[j]) <= 25) { back = k; break; }   // a glance comes back
            if (back < 0) continue;
            // The curve runs from the calm start to the first tick back within 25°, in degrees
            // relative to the start.
            float[] c = new float[back - j + 1];
            for (int k = 0; k < c.length; k++)
                c[k] = class_3532.method_15363(yaw[j + k] - yaw[j], -200F, 200F);
            // Only the first 8 are kept and the rate counts only kept ones, so a full minute
            // yields at most 8 looks a minute.
            if (looks.size() < 8) looks.add(c);
            // Continue after this look so its later ticks cannot start a second one.
            j = back;
        }

        // A strafe run: mostly sideways for 5+ ticks (an A/D check, not a level adjustment).
        List<Integer> sidesteps = new ArrayList<>();
        for (int j = 0; j < n; ) {
            // Sideways means more than 1.5 times the forward part: left 0.2 with fwd 0.1 counts,
            // with fwd 0.15 it does not.
            if (speed[j] > MOVING && Math.abs(left[j]) > Math.abs(fwd[j]) * 1.5F) {
                int k = j;
                while (k < n && speed[k] > MOVING && Math.abs(left[k]) > Math.abs(fwd[k]) * 1.5F) k++;
                // Stored lengths are capped at 30 ticks.
                if (k - j >= 5) sidesteps.add(Math.min(30, k - j));
                j = k;
            } else j++;
        }

        // A bob is a burst of shift toggles: at least 4, each within 12 ticks of the previous
        // one — so holding shift for a long stretch is not a pattern.
        List<boolean[]> bobs = new ArrayList<>();
        for (int j = 1; j < n; ) {
            if (crouch[j] == crouch[j - 1]) { j++; continue; }
            int last = j, changes = 1;
            // The burst ends at the first gap of more than 12 ticks without a toggle.
            for (int k = j + 1; k < n && k - last <= 12; k++)
                if (crouch[k] != crouch[k - 1]) { last = k; changes++; }
            // A burst spanning 80 ticks or more is dropped even though its toggles keep coming.
            if (changes >= 4 && last - j < 80) {
                // Two released ticks are padded at the end so the sequence finishes uncrouched.
                boolean[] b = new boolean[last - j + 3];
                // Frames after last stay false, which gives the two released ticks.
                for (int k = 0; k < b.length; k++) b[k] = j + k < n && j + k < last + 1 && crouch[j + k];
                // At most 4 are kept, and bobsPerMin counts only the kept ones.
                if (bobs.size() < 4) bobs.add(b);
            }
            // Resume after the burst whether or not it was kept, so its toggles cannot start
            // another one.
            j = last + 1;
        }

        // 200 walking samples of 400 give w = 0.5, and a measured 6 stops a minute then mixes with
        // 2.5 to 4.25.
        float w = class_3532.method_15363(walking / (float) SURE, 0F, 1F);   // honest measurement earns its place
        float mean = walking > 0 ? (float) (pitchSum / walking) : USUAL.pitch();
        // Population standard deviation from the sums; max(0, …) keeps float rounding from taking
        // the root of a negative.
        float spread = walking > 1 ? (float) Math.sqrt(Math.max(0, pitchSq / walking - mean * mean)) : USUAL.pitchSpread();
        float jitter = jitterN > 0 ? (float) (jitterSum / jitterN) : USUAL.jitter();
        // Empty measured lists fall back to the defaults, so Mover never draws from an empty
        // array; bobs are the exception, and start() checks for them.
        return new Habits(
                mix(w, stops.size() / min, USUAL.stopsPerMin()),
                stops.isEmpty() ? USUAL.stops() : ints(stops),
                mix(w, looks.size() / min, USUAL.looksPerMin()),
                looks.isEmpty() ? USUAL.looks() : looks.toArray(new float[0][]),
                mix(w, sidesteps.size() / min, USUAL.sidestepsPerMin()),
                sidesteps.isEmpty() ? USUAL.sidesteps() : ints(sidesteps),
                bobs.size() / min,
                bobs.toArray(new boolean[0][]),
                mix(w, class_3532.method_15363(mean, -30F, 45F), USUAL.pitch()),
                mix(w, class_3532.method_15363(spread, 2F, 20F), USUAL.pitchSpread()),
                mix(w, class_3532.method_15363(jitter, 0.1F, 3F), USUAL.jitter()));
    }

    /**
     * w = 0 gives only the default, w = 1 only the measurement.
     */
    private static float mix(float w, float own, float usual) { return w * own + (1 - w) * usual; }

    private static int[] ints(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    static String describe(Habits h) {
        return String.format(Locale.ROOT, "stops %.1f/min, looks %.1f/min (%d), sidesteps %.1f/min, bobs %.1f/min (%d), pitch %.0f±%.0f, jitter %.2f",
                h.stopsPerMin(), h.looksPerMin(), h.looks().length, h.sidestepsPerMin(),
                h.bobsPerMin(), h.bobs().length, h.pitch(), h.pitchSpread(), h.jitter());
    }

    /** One driver's restlessness in real time: picks fidgets from the habits and exposes the
     *  head angles and body maneuvers for the current tick; calm() cancels a running fidget. */
    static final class Mover {
        static final int NONE = 0, STOP = 1, LOOK = 2, SIDESTEP = 3, BOB = 4;
        static final String[] NAMES = {"walks", "stops", "looks round", "sidesteps", "bobs"};

        private final Habits h;
        private final class_5819 rnd;

        /**
         * at is the current frame and len the frame count; sign mirrors a look and picks the
         * sidestep side.
         */
        private int kind = NONE, at, len, sign = 1;
        private int rest = 40;                 // ticks of walking stretch before the first fidget
        private float[] look;
        private boolean[] bob;
        /**
         * base is the body heading and stays NaN until the first tick takes it from wantYaw.
         */
        private float base = Float.NaN, pitch, shake, drift;

        float headYaw, headPitch;              // head angles for this tick
        boolean standing, crouching;           // maneuvers as of this tick
        int sidestep;                          // ±1 while running the A/D run

        Mover(Habits h, class_5819 rnd) { this.h = h; this.rnd = rnd; }

        int kind() { return kind; }

        /** Stops the current fidget and waits at least 20 ticks before the next one. */
        void calm() {
            kind = NONE;
            rest = Math.max(rest, 20);
        }

        /** @param prey distance to the prey, blocks — each fidget kind needs its own range */
        void tick(float wantYaw, float wantPitch, boolean walking, double prey, boolean watched) {
            // A NaN wantPitch means there is no target, and the player's usual pitch is used
            // instead.
            if (Float.isNaN(base)) { base = wantYaw; pitch = Float.isNaN(wantPitch) ? h.pitch() : wantPitch; }
            // rest only counts down between fidgets; once it reaches 0 a draw is tried every tick
            // until one is picked.
            if (kind == NONE && --rest <= 0) start(walking, prey, watched);

            float off = 0;
            if (kind != NONE) {
                // The clamp repeats the last frame if at runs past the end.
                if (kind == LOOK) off = look[Math.min(at, look.length - 1)] * sign;
                // at advances before the flags below are set, so on the final tick they show no
                // fidget, and crouching reads bob at the advanced index.
                if (++at >= len) {
                    kind = NONE;
                    rest = 20 + rnd.method_43048(40);   // 1-3 s before the next one
                }
            }
            standing = (kind == STOP || kind == BOB);
            sidestep = kind == SIDESTEP ? sign : 0;
            crouching = kind == BOB && bob[Math.min(at, bob.length - 1)];

            // Body turn: follows the wanted heading instead of snapping to it, capped at 30° a tick.
            float d = class_3532.method_15393(wantYaw - base);
            // The body moves 35% of the remaining gap a tick: 40° off gives 14°, and 100° off
            // gives 35, which is capped to 30.
            base += class_3532.method_15363(d * 0.35F, -30F, 30F);
            // Micro-shake: smoothed random wobble scaled by the player's jitter.
            shake = shake * 0.7F + (float) rnd.method_43059() * h.jitter() * 0.6F;
            headYaw = class_3532.method_15393(base + off + shake);
            // Pitch: a stable per-player idiom, wandering by dribbles — not a sine wave.
            drift += (float) rnd.method_43059() * 0.05F - drift * 0.01F;
            float want = Float.isNaN(wantPitch) ? h.pitch() + class_3532.method_15363(drift, -1F, 1F) * h.pitchSpread() : wantPitch;
            // Eases 20% of the way each tick: from 0 toward 10 it goes to 2, then 3.6.
            pitch += (want - pitch) * 0.2F;
            headPitch = class_3532.method_15363(pitch, -60F, 60F);
        }

        private void start(boolean walking, double prey, boolean watched) {
            // A rate of R a minute wins with chance R/1200 a tick, so a minute of idle draws gives
            // about R starts.
            double r = rnd.method_43058() * 1200.0;         // lottery weighted by the per-minute rates
            // Each fidget kind is only allowed at the distances and states it applies to.
            float stops = walking && prey > 4 ? h.stopsPerMin() : 0;
            float looks = prey > 5 ? h.looksPerMin() : 0;
            float steps = walking && prey > 3 && prey < 12 ? h.sidestepsPerMin() : 0;
            // There must be a recorded sequence to pick; the weight is tripled while watched
            // within 9 blocks.
            float bobs = h.bobs().length > 0 && watched && prey < 9 ? h.bobsPerMin() * 3 : 0;
            if ((r -= stops) < 0) {
                kind = STOP;
                // USUAL guarantees these arrays are not empty.
                len = h.stops()[rnd.method_43048(h.stops().length)];
            } else if ((r -= looks) < 0) {
                kind = LOOK;
                look = h.looks()[rnd.method_43048(h.looks().length)];
                len = look.length;
                sign = rnd.method_43056() ? 1 : -1;
            } else if ((r -= steps) < 0) {
                kind = SIDESTEP;
                len = h.sidesteps()[rnd.method_43048(h.sidesteps().length)];
                sign = rnd.method_43056() ? 1 : -1;
            } else if ((r -= bobs) < 0) {
                kind = BOB;
                bob = h.bobs()[rnd.method_43048(h.bobs().length)];
                len = bob.length;
            } else return;                          // nothing drawn; tried again next tick
            at = 0;
        }
    }
}
