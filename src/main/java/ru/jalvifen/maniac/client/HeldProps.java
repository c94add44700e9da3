package ru.jalvifen.maniac.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7920;
import net.minecraft.class_811;
import net.minecraft.class_9334;

import org.joml.Vector3f;

/**
 * Draws the mod's loot props and the flashlight held in first person, together with the player's
 * arm, in place of the vanilla item-in-hand pose. Each prop is posed twice over: once for the arm
 * ({@code hx hy hz} position, {@code rx ry rz roll} tilt) and once for the prop inside it
 * ({@code wx wy wz} rotation, {@code gx gy gz} grip point in model pixels, scale {@code gs}, then
 * {@code spin} and {@code turn}), so each prop type can be turned to read correctly on its own.
 *
 * <p>{@link #tune} calibrates the holds without a rebuild. Run the client with
 * {@code -Dpsih.heldTune=<path>}; that file is reloaded whenever it changes and anything it defines
 * overrides the matching {@link Pose} value. The keys are {@code <kind>.<param>} -- kind is the
 * prop's enum name lower-cased, and param one of {@code hx hy hz rx ry rz roll wx wy wz gx gy gz gs spin turn}.
 * Prefix a param with {@code all.} to set it on every kind that doesn't set it itself. With the
 * property absent the enum defaults are used.
 */
@Environment(EnvType.CLIENT)
public final class HeldProps {
    /**
     * Uninstantiable holder; all state below is static and shared by both hands.
     */
    private HeldProps() {}

    /** Every prop drawn this way, keyed by the item model on the carried stack. */
    @Environment(EnvType.CLIENT)
    private enum Kind {
        /**
         * Only NOTE moves the hand, through hand(); every other kind differs from the rest only in
         * rotation, grip, scale, spin and turn.
         */
        KEY(arm(270f, 0f, 90f, 8.2f, 0.35f, 8f, 0.75f, 90f, 0f)),
        PANEL_KEY(arm(270f, 0f, 90f, 7.8f, 0.5f, 8f, 0.7f, -90f, 0f)),
        CUTTERS(arm(270f, 0f, 90f, 7.5f, 0.55f, 8f, 0.8f, -45f, 0f)),
        PASS(arm(270f, 0f, 90f, 5.6f, 0.2f, 9f, 0.8f, 90f, 0f)),
        NOTE(arm(270f, 0f, 90f, 5.6f, 0.1f, 6.4f, 0.55f, 90f, -120f).hand(0.38f, -0.3f)),
        FUSE(arm(270f, 0f, 90f, 7.2f, 0.85f, 8f, 0.8f, 0f, 0f)),
        CELL(arm(270f, 0f, 90f, 5f, 1.7f, 8f, 0.55f, 0f, -85f)),
        BATTERY(arm(90f, 0f, 0f, 8f, 5.1f, 7.95f, 0.7f, 0f, 0f)),
        MEDKIT(arm(0f, 0f, 0f, 8f, 3.6f, 10.1f, 0.7f, 0f, 0f)),
        REPAIR_KIT(arm(0f, 0f, 0f, 8f, 4.45f, 8f, 0.7f, 0f, 0f)),
        FLASHLIGHT(arm(270f, 0f, 180f, 8f, 10.5f, 8f, 0.5f, 0f, 180f));

        final Pose pose;
        Kind(Pose p) { this.pose = p; }

        /** The shared arm hold, with the prop's own rotation, grip, scale, spin and turn. */
        private static Pose arm(float wx, float wy, float wz, float gx, float gy, float gz, float gs,
                                float spin, float turn) {
            // Shared arm hold for every kind: hand at (0.5, -0.33, -0.75), pitched -75 degrees and
            // rolled 180. A tune file can still override these per kind.
            return new Pose(0.5f, -0.33f, -0.75f,
                    -75f, 0f, 0f, 180f,
                    wx, wy, wz,
                    gx, gy, gz, gs,
                    spin, turn);
        }
    }

    @Environment(EnvType.CLIENT)
    record Pose(float hx, float hy, float hz, float rx, float ry, float rz, float roll,
                float wx, float wy, float wz,
                float gx, float gy, float gz, float gs,
                float spin, float turn) {
        /** The same pose with the hand moved to {@code x, y}. */
        Pose hand(float x, float y) { return new Pose(x, y, hz, rx, ry, rz, roll, wx, wy, wz, gx, gy, gz, gs, spin, turn); }
    }

    /** Which prop this stack is, or null when the item is no prop at all. */
    static Kind kind(class_1799 carried) {
        if (carried.method_7960()) return null;
        class_2960 model = carried.method_58694(class_9334.field_54199);
        if (model == null || !model.method_12836().equals("jalvifen_maniac")) return null;
        String p = model.method_12832();
        if (p.equals("flashlight")) return Kind.FLASHLIGHT;
        if (!p.startsWith("loot/")) return null;
        // Exact names are matched on what follows "loot/", so "loot/fuse" is matched as "fuse".
        return switch (p.substring("loot/".length())) {
            case "panel_key"       -> Kind.PANEL_KEY;
            case "cutters"         -> Kind.CUTTERS;
            case "pass"            -> Kind.PASS;
            case "note"            -> Kind.NOTE;
            case "fuse"            -> Kind.FUSE;
            case "flashlight_battery" -> Kind.CELL;
            case "battery"         -> Kind.BATTERY;
            case "medkit"          -> Kind.MEDKIT;
            case "repair_kit"      -> Kind.REPAIR_KIT;
            // Any other "loot/key_..." model counts as a key. "loot/panel_key" never reaches here
            // because it is matched above.
            default                -> p.startsWith("loot/key_") ? Kind.KEY : null;
        };
    }

    /** Whether {@code render} draws this stack. */
    public static boolean handles(class_1799 carried) { return kind(carried) != null; }

    /** One render step for one hand: pose and draw the arm, then draw the prop in it. */
    public static void render(class_742 player, float tick, boolean usingMainHand,
                              class_1799 stack, float equip, float swing,
                              class_4587 matrices, class_11659 queue, int light) {
        Kind kind = kind(stack);
        class_310 client = class_310.method_1551();
        class_1306 arm = usingMainHand ? player.method_6068() : player.method_6068().method_5928();
        boolean isRight = arm == class_1306.field_6183;
        float side = isRight ? 1f : -1f;
        // Expects handles(stack) to be true; with a null kind, tuned() has no pose to start from.
        Pose pose = tuned(kind);

        // Advance the motion state once per frame from the main hand; the off-hand render just
        // reads it.
        long now = System.nanoTime();
        // Twenty ticks make a second, so 40 ticks plus a 0.5 partial tick gives 2.025 s.
        float time = (player.field_6012 + tick) / 20.0f;           // seconds, for ambient sway
        if (usingMainHand) animate(player, tick, stack, now);

        matrices.method_22903();

        // The swing drives the push forward via a half-sine, like the vanilla arm thrust.
        float push = class_3532.method_15374(class_3532.method_15355(swing) * (float) Math.PI);
        // The arc's own sine: 0 at rest, peaks mid-swing, for a slight lift during the swing.
        float arc = class_3532.method_15374(swing * (float) Math.PI);
        // Inspect lifts the prop toward the face; sprint drops it. Both are main-hand-only.
        float inspect = usingMainHand ? inspectAmount(now) : 0f;
        float inspectPeak = class_3532.method_15374(inspect * (float) Math.PI);   // 0 at the ends, 1 mid-raise
        float breathe = class_3532.method_15374(time * 1.6f) * 0.006f;            // gentle idle drift
        float run = usingMainHand ? sprint : 0f;
        float load = usingMainHand ? work : 0f;
        // side mirrors every x offset for the left hand, so hx 0.5 places a right-hand prop at
        // +0.5 and a left-hand one at -0.5.
        matrices.method_46416(side * (pose.hx() - 0.06f * push - 0.10f * inspectPeak + 0.02f * run),
                pose.hy() + breathe - equip * 0.6f + 0.10f * inspectPeak - 0.12f * run + 0.03f * arc, pose.hz() - 0.22f * push + 0.10f * inspectPeak);

        // Sway with the look, then tilt -- yaw, pitch, a touch of roll that drifts over time, and the
        // hold's own roll. The off-hand sways gentler. Inspect turns and pitches it toward the face;
        // sprint dips it down.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(swayYaw * (usingMainHand ? 1f : 0.6f)));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(swayPitch * (usingMainHand ? 1f : 0.6f)));
        // Yaw, z-tilt and roll are mirrored by side; pitch is not, because it looks the same on
        // either side.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * (pose.ry() - 12.0f * inspectPeak)));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.rx() - 22.0f * push - 18.0f * inspectPeak + 20.0f * run + 30.0f * equip));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * (pose.rz() + 2.5f * class_3532.method_15374(time * 1.1f))));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * pose.roll()));

        // The player's arm, placed the way the vanilla first-person arm is: shift back by the arm
        // model's pivot (narrower for slim skins), then draw the arm with the player's skin.
        boolean slim = player.method_52814().comp_1629() == class_7920.field_41122;
        // Right, non-slim case: (-1, 10, 0) turned 0.1 rad about z gives about (-1.99, 9.85), plus
        // this offset gives (-6.99, 11.85). Divided by 16 that is (-0.437, 0.741, 0).
        Vector3f modelOffset = new Vector3f(isRight ? -5f : 5f, 2f, 0f);
        if (slim) modelOffset.x += isRight ? 0.5f : -0.5f;
        final float yaw = isRight ? 0.1f : -0.1f;
        Vector3f arm3 = new Vector3f(isRight ? (slim ? -0.5f : -1.0f) : (slim ? 0.5f : 1.0f), 10.0f, 0.0f)
                .rotateZ(yaw).add(modelOffset).div(16.0f);
        matrices.method_46416(-arm3.x, -arm3.y, -arm3.z);
        // The pivot shift is applied before this check, so an invisible player's prop stays in the
        // same place, only without the arm.
        if (!player.method_5767()) {
            class_1007<class_742> playerRenderer = client.method_1561().method_74405(player);
            class_2960 skin = player.method_52814().comp_1626().comp_3627();
            if (isRight) playerRenderer.method_4220(matrices, queue, light, skin, player.method_74091(class_1664.field_7570));
            else playerRenderer.method_4221(matrices, queue, light, skin, player.method_74091(class_1664.field_7568));
        }

        // The prop, seated in the hand: back to the arm's pivot, turned with the arm, then stood
        // up so the item model's Z axis points along the arm.
        matrices.method_46416(modelOffset.x / 16.0f, modelOffset.y / 16.0f, modelOffset.z / 16.0f);
        // This is the same 0.1 rad (about 5.7 degrees) used for the arm, in radians here rather
        // than degrees, so the prop keeps the arm's tilt.
        matrices.method_22907(class_7833.field_40718.rotation(yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        // Face the prop toward the viewer and move it into the hand. Inspect rocks it about its
        // long axis, dying out as the inspect ends.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f));
        matrices.method_46416(side / 16f, 2f / 16f, -10f / 16f);
        // The rock is 40 * sin(2*pi*inspect) * (1 - inspect). It is 0 at 0, 0.5 and 1, and 30
        // degrees at inspect 0.25.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * 40f
                * class_3532.method_15374(inspect * (float) Math.PI * 2f) * (1.0f - inspect)));
        // Subtle work motion while the stash is worked on -- a per-kind nudge of the held prop,
        // scaled by {@code load} so it eases in and out.
        if (load > 0f) workMotion(kind, matrices, side, load);
        // While the item is in use from this hand, bob it and ease it back over the first ticks
        // of use. Local z is "out the barrel".
        boolean charging = player.method_6115()
                && player.method_6058() == (usingMainHand ? class_1268.field_5808 : class_1268.field_5810)
                && stack.method_7976() == class_1839.field_8950;
        if (charging) {
            float charge = player.method_6048() + tick;
            // Bob height is |sin(0.6 * charge)| * 0.04. The push out reaches its full 0.05 after 6
            // ticks of use.
            matrices.method_46416(0f, 0.04f * class_3532.method_15379(class_3532.method_15374(charge * 0.6f)), 0.05f * class_3532.method_15363(charge / 6.0f, 0f, 1f));
        }
        // Order matters: the prop's rotation, then scale, then spin and turn, then the grip shift.
        // The grip shift is therefore measured in the scaled, turned model space.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.wx()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * pose.wy()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * pose.wz()));
        matrices.method_22905(pose.gs(), pose.gs(), pose.gs());
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pose.spin()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * pose.turn()));
        // Mirroring by side does not mirror the model itself, so the left hand turns it half
        // round. That is also why the z grip term below is multiplied by side.
        if (!isRight) matrices.method_22907(class_7833.field_40716.rotationDegrees(180f));
        // (8 - g)/16 brings grip pixel g to the origin, with 8 being the centre of a 16-pixel
        // model. For FLASHLIGHT, gy 10.5 gives -2.5/16, which scale 0.5 makes about -0.078.
        matrices.method_46416((8f - pose.gx()) / 16f, (8f - pose.gy()) / 16f, side * (8f - pose.gz()) / 16f);
        class_10444 renderState = new class_10444();
        client.method_65386().method_65598(renderState, stack,
                class_811.field_4315, player.method_73183(), player, player.method_5628());
        renderState.method_65604(matrices, queue, light, class_4608.field_21444, 0);

        // Matches the push at the start, so nothing leaks into the next render.
        matrices.method_22909();
    }

    /** Subtle local-space motion while the stash is worked on, small on purpose. It runs after the
     *  hold is set up, so it stacks on top of the pose. {@code loadPhase} drives the cycle. Per kind:
     *  the keys turn; the cutters push in and twitch at the jaws; the pass lifts to swipe; the fuse
     *  and battery press in; everything else bobs and tilts gently. */
    private static void workMotion(Kind kind, class_4587 m, float side, float load) {
        // At load 1 the phase runs 1.8 cycles a second, so a key reaches its 60-degree peak about
        // twice a second.
        float k = class_3532.method_15374(loadPhase);     // the work cycle
        float cs = class_3532.method_15362(loadPhase);    // a quarter cycle behind k
        switch (kind) {
            case KEY, PANEL_KEY -> {
                // Turning the key: about local z, on the positive half of the cycle only.
                m.method_22907(class_7833.field_40718.rotationDegrees(side * load * 60f * Math.max(0f, k)));
            }
            case CUTTERS        -> {
                // Jaws closing and the snip: push in on the cycle, with a fast z-rotation for the jaw twitch.
                m.method_46416(0f, 0f, -0.040f * load * Math.max(0f, k));
                // Runs at five times the cycle rate, which makes the twitch fast next to the push.
                m.method_22907(class_7833.field_40718.rotationDegrees(side * load * 6f * class_3532.method_15374(loadPhase * 5f)));
            }
            case PASS           -> {
                // Scanning: lift it up and down, tilt unchanged.
                m.method_46416(0f, 0.07f * load * k, 0f);
            }
            case FUSE, BATTERY  -> {
                // Pressing it home: ease forward on the cycle and settle back.
                m.method_46416(0f, 0f, -0.050f * load * Math.max(0f, k));
            }
            default             -> {
                // A small bob and tilt in step with the cycle.
                m.method_46416(0f, 0.020f * load * k, -0.020f * load * cs);
                m.method_22907(class_7833.field_40718.rotationDegrees(side * load * 8f * k));
            }
        }
    }

    // ---- per-frame motion state -- updated once per frame in {@link #animate} ----

    private static float lastYaw;
    private static float lastPitch;
    private static float swayYaw;
    private static float swayPitch;
    private static float sprint;
    private static float work;
    private static float loadPhase;
    /**
     * Meaningful only while haveLast is true.
     */
    private static long lastNanos;       // for the frame delta
    private static boolean haveLast;
    /**
     * No inspect is running until animate() sees a first prop model.
     */
    private static long inspectStart = Long.MIN_VALUE;
    private static class_2960 lastModel; // to notice a swap and restart the inspect
    private static final float INSPECT = 1.1f;          // seconds
    /**
     * A 300 deg/s turn lags 3.6 degrees; SWAY_CAP is reached at about 583 deg/s.
     */
    private static final float SWAY = 0.012f;           // lag degrees per (deg/sec) of look velocity
    private static final float SWAY_CAP = 7.0f;

    /** Integrates the look-velocity sway, the sprint and work settles and the work phase, and starts
     *  a fresh inspect when the held prop changes. Run once per frame (by the main-hand branch), so
     *  the off-hand frame that follows simply reads the result. */
    private static void animate(class_742 player, float tick, class_1799 stack, long now) {
        // The first frame after a reset gets dt 0, so nothing eases or advances. The 0.1 s clamp
        // stops a stall from landing as one big jump.
        float dt = haveLast ? class_3532.method_15363((now - lastNanos) / 1e9f, 0f, 0.1f) : 0f;
        lastNanos = now;

        // A new prop model restarts the inspect.
        class_2960 model = stack.method_58694(class_9334.field_54199);
        // A null model leaves the inspect alone. Re-checking the same model does not restart it.
        if (model != null && !model.equals(lastModel)) inspectStart = now;
        lastModel = model;

        // Spring the prop against head turns: its lag follows the look VELOCITY, so a flick swings
        // it and a steady drift keeps it square, clamped so it never swings far.
        float yaw = player.method_5705(tick);
        float pitch = player.method_5695(tick);
        if (haveLast && dt > 0f) {
            // The yaw difference goes through the wrap helper; pitch is used raw.
            float dYaw = class_3532.method_15393(yaw - lastYaw) / dt;
            float dPitch = (pitch - lastPitch) / dt;
            // Frame-rate-independent damping: settle exponentially toward the lag target.
            float a = 1f - (float) Math.exp(-dt * 12.0f);
            swayYaw += (class_3532.method_15363(dYaw * SWAY, -SWAY_CAP, SWAY_CAP) - swayYaw) * a;
            // Pitch has its own tighter cap of 6 degrees.
            swayPitch += (class_3532.method_15363(dPitch * SWAY, -6.0f, 6.0f) - swayPitch) * a;
        }
        lastYaw = yaw;
        lastPitch = pitch;
        haveLast = true;

        // Ease the sprint carry in and out so the drop doesn't read as a snap.
        float target = player.method_5624() ? 1f : 0f;
        sprint += (target - sprint) * (1f - (float) Math.exp(-dt * 8.0f));

        // Ease "work" in and out while the stash is being worked on, and advance the work phase,
        // wrapped so it keeps its float precision.
        work += ((StashHud.active() ? 1f : 0f) - work) * (1f - (float) Math.exp(-dt * 10.0f));
        // 200*pi is exactly 100 whole cycles, so sin and cos are unbroken at the wrap, which comes
        // about every 55.6 s.
        loadPhase = (loadPhase + dt * (float) Math.PI * 2f * 1.8f) % ((float) Math.PI * 200f);
    }

    /** Forgets the last prop and settles the motion state, so the next prop starts a fresh inspect. */
    static void reset() {
        // A null lastModel means the next prop always counts as new. inspectStart and loadPhase
        // are left as they are.
        lastModel = null;
        // The next animate() then sees dt 0, so a stale lastNanos is never used.
        haveLast = false;
        sprint = 0f;
        work = 0f;
        swayYaw = 0f;
        swayPitch = 0f;
    }

    // ---- inspect (a one-shot show-off that starts on each new prop) ----

    /** 0..1 through the inspect, or 0 outside it. */
    private static float inspectAmount(long now) {
        // Example: 0.55 s after the start, t is 0.5. Before the start, or from INSPECT seconds on,
        // the result is 0.
        float t = (now - inspectStart) / 1e9f / INSPECT;
        return (t >= 0f && t < 1f) ? t : 0f;
    }

    // ---- dev tuning ----

    /** Set to a properties file to tune live; each line is {@code <kind>.<param>=<degrees-or-scale>}
     *  and overrides the matching {@link Pose} value. */
    private static final String TUNE = System.getProperty("psih.heldTune");
    /**
     * Starts at 0, so the first call with a file present always loads it.
     */
    private static long tuneStamp;
    private static Properties tune = new Properties();

    /** The hold for {@code kind}, with any tune-file overrides laid over its enum default. Returns
     *  the enum default untouched when the property isn't set. The file is reloaded whenever its
     *  modification time changes. */
    private static Pose tuned(Kind kind) {
        Pose base = kind.pose;
        if (TUNE == null) return base;
        try {
            // A missing file throws here, so the enum defaults are used while it is gone, even if
            // a table was loaded earlier.
            long stamp = Files.getLastModifiedTime(Path.of(TUNE)).toMillis();
            if (stamp != tuneStamp) {
                Properties fresh = new Properties();
                try (Reader r = Files.newBufferedReader(Path.of(TUNE))) {
                    fresh.load(r);
                }
                // Swapped in only after a full load, so a read that fails part way never leaves a
                // half-filled table. The stamp stays old, so the next call tries again.
                tune = fresh;
                tuneStamp = stamp;
            }
        } catch (IOException | IllegalArgumentException e) {
            return base;     // file absent or unreadable: keep the enum defaults
        }
        // Keys look like "panel_key.gs".
        String k = kind.name().toLowerCase() + ".";
        return new Pose(
                f(k + "hx", base.hx()),         f(k + "hy", base.hy()),         f(k + "hz", base.hz()),
                f(k + "rx", base.rx()),         f(k + "ry", base.ry()),         f(k + "rz", base.rz()),
                f(k + "roll", base.roll()),
                f(k + "wx", base.wx()),         f(k + "wy", base.wy()),         f(k + "wz", base.wz()),
                f(k + "gx", base.gx()),         f(k + "gy", base.gy()),         f(k + "gz", base.gz()),
                f(k + "gs", base.gs()),
                f(k + "spin", base.spin()),     f(k + "turn", base.turn()));
    }

    /** {@code key=value} or {@code all.key=value} from the tune file, else {@code def}. */
    private static float f(String key, float def) {
        // For "note.hx", an entry for "note.hx" wins, then "all.hx". A value that doesn't parse
        // falls back to def, not to the all. entry.
        String v = tune.getProperty(key, tune.getProperty("all." + key.substring(key.indexOf('.') + 1)));
        if (v == null) return def;
        try {
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

}
