/*
 * Runs a client-side security-camera mode driven by server CameraView messages. onView enters,
 * switches or leaves cameras, saving the player's look on entry and restoring it on exit. While
 * active, tick holds the movement keys released, pose turns the player with each camera's sweep
 * and clamps the look around it, and render draws the monitor overlay. All methods share the
 * static fields, and pose and render return early until an "on" message with cameras has set
 * active.
 */
package ru.jalvifen.maniac.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.SecurityPost;
import ru.jalvifen.maniac.net.PsihNet;

/** Security camera view: fixed camera positions with a pan sweep, drawn as a screen overlay. */
@Environment(EnvType.CLIENT)
public final class SecurityCam {
    private SecurityCam() {}

    /**
     * Tiled in 128-pixel blocks by render, at a random offset each frame.
     */
    private static final class_2960 GRAIN = PsihNet.id("textures/gui/grain.png");
    private static final class_2960 VIGNETTE = PsihNet.id("textures/gui/vignette.png");

    /**
     * Yaw may stray at most PAN degrees from the sweeping base; pitch may go TILT_UP below and
     * TILT_DOWN above the camera's pitch.
     */
    private static final float PAN = 40F;
    private static final float TILT_UP = 22F;
    private static final float TILT_DOWN = 18F;

    private static final int TINT = 0xFF9FE3B0;

    private static boolean active;
    private static int index;
    private static List<PsihNet.Cam> cams = List.of();
    /**
     * Millisecond time of the last camera change, which drives the noise burst in render.
     */
    private static long switchedAt;
    /**
     * Set only on entry, so the fade-in from black plays once per session, not on each switch.
     */
    private static long enteredAt;
    private static float savedYaw;
    private static float savedPitch;
    /**
     * The base yaw that was last applied, so pose can move the player by only the sweep's change
     * since then.
     */
    private static float lastBase;

    public static boolean active() {
        return active;
    }

    static void onView(PsihNet.CameraView v) {
        class_310 mc = class_310.method_1551();
        // Without a player the message is dropped and no state changes.
        if (mc.field_1724 == null) return;
        if (!v.on()) {
            if (active) {
                aim(mc.field_1724, savedYaw, savedPitch); // restore the view from before the cameras
                click(0.6f);
            }
            // Also runs when not active, so clientWatching is always cleared by an "off" message.
            reset();
            return;
        }
        // An "on" message with no cameras is ignored, which also keeps floorMod below from
        // dividing by zero.
        if (v.cams().isEmpty()) return;
        cams = v.cams();
        // Wraps any index into range: -1 with 4 cameras gives 3, and 5 gives 1.
        int i = Math.floorMod(v.index(), cams.size());
        // Saved only on first entry, so switching cameras never overwrites the look to restore.
        if (!active) {
            savedYaw = mc.field_1724.method_36454();
            savedPitch = mc.field_1724.method_36455();
            enteredAt = class_156.method_658();
        }
        // A repeated message with the same index does not re-aim, so the player's free look inside
        // the pan range survives.
        if (!active || i != index) {
            index = i;
            switchedAt = class_156.method_658();
            PsihNet.Cam c = cams.get(index);
            // Seeding lastBase with the current base makes the first dBase in pose zero.
            lastBase = c.yaw() + pan(mc);
            aim(mc.field_1724, lastBase, c.pitch());
            // A switch while already watching clicks higher than entering.
            click(active ? 1.4f : 0.8f); // the monitor switching over
        }
        active = true;
        SecurityPost.clientWatching = true;
    }

    static void reset() {
        active = false;
        SecurityPost.clientWatching = false;
    }

    private static void click(float pitch) {
        class_310 mc = class_310.method_1551();
        mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14791, pitch, 0.35f));
    }

    /**
     * Writes each angle through the setter and into a second field, keeping both equal.
     */
    private static void aim(class_1297 p, float yaw, float pitch) {
        p.method_36456(yaw);
        p.method_36457(pitch);
        p.field_5982 = yaw;
        p.field_6004 = pitch;
    }

    /** Swallow forward, back, jump and sprint while on cameras: the body only rotates. */
    static void tick(class_310 mc) {
        if (!active) return;
        // Each of these four mappings is forced unpressed every tick while active.
        for (class_304 m : new class_304[] {mc.field_1690.field_1894, mc.field_1690.field_1881,
                mc.field_1690.field_1903, mc.field_1690.field_1867}) {
            m.method_23481(false);
        }
    }

    private static float pan(class_310 mc) {
        if (mc.field_1687 == null) return 0f;
        // World time plus the partial tick, so the sweep moves smoothly between ticks.
        return SecurityPost.sweep(index, mc.field_1687.method_75260() + mc.method_61966().method_60637(false));
    }

    /** Camera pose for the entity, or null when not on cameras. */
    public static HideCam.Pose pose(class_1297 p) {
        // Null tells the caller the camera mode is off.
        if (!active || cams.isEmpty()) return null;
        PsihNet.Cam c = cams.get(index);
        float base = c.yaw() + pan(class_310.method_1551());
        // The change in base since the previous call, added to yaw below so the view turns with
        // the sweep.
        float dBase = class_3532.method_15393(base - lastBase);
        lastBase = base;
        // Carry the whole view with the sweep, at the sweep's turn rate.
        p.method_36456(p.method_36454() + dBase);
        p.field_5982 += dBase;
        // The lens holds its bearing at ±PAN; you only get the slack between the sweep and the edge.
        float rel = class_3532.method_15393(p.method_36454() - base);
        // With base 90 and yaw 150, rel is 60, so yaw is set to 90 + 40 = 130.
        if (Math.abs(rel) > PAN) {
            float yaw = base + class_3532.method_15363(rel, -PAN, PAN);
            p.method_36456(yaw);
            p.field_5982 = yaw;
        }
        // A camera pitch of 10 allows pitch from -12 to 28.
        float pitch = class_3532.method_15363(p.method_36455(), c.pitch() - TILT_UP, c.pitch() + TILT_DOWN);
        if (pitch != p.method_36455()) {
            p.method_36457(pitch);
            p.field_6004 = pitch;
        }
        // The viewpoint sits half a block off the mount and swings with the sweep.
        double a = Math.toRadians(c.yaw());
        double sweep = Math.toRadians(base);
        // When base equals the mount yaw the terms cancel and the view sits on the mount; with yaw
        // 0 and base 90 it moves by -0.5 on both x and z.
        double x = c.x() + 0.5D * (Math.sin(a) - Math.sin(sweep));
        double z = c.z() - 0.5D * (Math.cos(a) - Math.cos(sweep));
        return new HideCam.Pose(new class_243(x, c.y(), z), p.method_36454(), p.method_36455());
    }

    @SuppressWarnings("null")
    static void render(class_332 g, class_9779 delta) {
        if (!active || cams.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        int w = g.method_51421();
        int h = g.method_51443();
        long now = class_156.method_658();

        // The picture: a faint green wash over the world.
        g.method_25294(0, 0, w, h, 0x2E1F7A3C);
        // Every third row, with the starting row shifting every 40 ms so the lines crawl.
        for (int y = (int) (now / 40 % 3); y < h; y += 3) {
            g.method_25294(0, y, w, y + 1, 0x24000000); // scanlines
        }
        // One pixel per 9 ms, cycling through h + 40 positions from 20 above the top.
        int roll = (int) (now / 9 % (h + 40)) - 20;
        g.method_25294(0, roll, w, roll + 14, 0x0EC8FFD8); // a slow roll, like old terminal phosphor
        g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
                class_9848.method_61318(0.85f, 0f, 0f, 0f));

        // Analog noise: a different field every frame, flaring on every switch.
        float burst = 1f - class_3532.method_15363((now - switchedAt) / 260f, 0f, 1f);
        float grain = 0.09f + 0.80f * burst;
        int jx = (int) (Math.random() * 128);
        int jy = (int) (Math.random() * 128);
        int tint = class_9848.method_61318(grain, 0.8f, 1.0f, 0.85f);
        // Starting up to 127 pixels off-screen so the shifted tiles still cover the whole view.
        for (int y = -jy; y < h; y += 128) {
            for (int x = -jx; x < w; x += 128) {
                g.method_25291(class_10799.field_56883, GRAIN, x, y, 0f, 0f, 128, 128, 128, 128, tint);
            }
        }
        if (burst > 0.5f) {
            // Only in the first 130 ms after a switch, peaking at alpha 0.7.
            float flash = (burst - 0.5f) * 1.4f;
            g.method_25294(0, 0, w, h, class_9848.method_61318(flash, 0.05f, 0.08f, 0.06f));
        }

        PsihNet.Cam c = cams.get(index);
        int pad = 14;
        corners(g, pad, pad, w - pad, h - pad);

        PsihUi.draw(g, PsihUi.bold("CAM " + (index + 1)), pad + 8, pad + 8, TINT);
        PsihUi.draw(g, PsihUi.text(c.name().toUpperCase()), pad + 8, pad + 20, PsihUi.alpha(TINT, 0.8f));

        // REC blinks like a recorder's tape mark.
        boolean blink = now / 600 % 2 == 0;
        String clock = clock(mc);
        PsihUi.drawRight(g, PsihUi.text(clock), w - pad - 8, pad + 20, PsihUi.alpha(TINT, 0.8f));
        int recX = w - pad - 8 - PsihUi.width(PsihUi.bold("REC"));
        PsihUi.draw(g, PsihUi.bold("REC"), recX, pad + 8, TINT);
        if (blink) g.method_25294(recX - 9, pad + 9, recX - 3, pad + 15, 0xFFE0352B);

        // Countdown until the maniac wakes.
        if (RoundState.wakeAt > now) {
            // Rounds up, so 1500 ms left shows 0:02; from 5 seconds down it turns to the danger
            // colour.
            long sec = (RoundState.wakeAt - now + 999) / 1000;
            String wake = "маньяк проснётся через " + sec / 60 + ":" + String.format("%02d", sec % 60);
            PsihUi.drawRight(g, PsihUi.text(wake), w - pad - 8, pad + 32,
                    sec <= 5 ? PsihUi.DANGER : PsihUi.GOLD);
        }

        // Which camera this is, out of all of them.
        int n = cams.size();
        int tw = 10;
        int gap = 4;
        // With 4 cameras the row is 4 * 10 + 3 * 4 = 52 pixels wide, centred.
        int rowW = n * tw + (n - 1) * gap;
        int rx = (w - rowW) / 2;
        int ry = h - pad - 34;
        for (int i = 0; i < n; i++) {
            int x = rx + i * (tw + gap);
            g.method_25294(x, ry, x + tw, ry + 3, i == index ? TINT : PsihUi.alpha(TINT, 0.25f));
        }

        hints(g, mc, w / 2, h - pad - 22);

        if (ClientState.postTalking) {
            PsihUi.drawCentered(g, PsihUi.bold("● ГРОМКАЯ СВЯЗЬ"), w / 2, pad + 8, blink ? 0xFFE0352B : 0xFFB02A22);
        }

        // Fades in from black over the first 400 ms after entering.
        float in = class_3532.method_15363((now - enteredAt) / 400f, 0f, 1f);
        if (in < 1f) g.method_25294(0, 0, w, h, class_9848.method_61318(1f - in, 0f, 0f, 0f));
    }

    /**
     * The total width is summed with the same gaps used while drawing, so the row centres on cx;
     * change both together.
     */
    private static void hints(class_332 g, class_310 mc, int cx, int y) {
        String prev = key(mc.field_1690.field_1913);
        String next = key(mc.field_1690.field_1849);
        String shift = key(mc.field_1690.field_1832);
        String camLabel = "камера";
        String out = "выйти";
        class_304 v = null;
        for (class_304 m : mc.field_1690.field_1839) {
            // If several mappings match, the last one wins; the voice hint shows only when one is
            // found and its method_1415 check is false.
            if (m.method_1431().equals("key.push_to_talk")) v = m;
        }
        String vt = "громкая связь — слышат все";
        int total = PsihUi.keycapWidth(prev) + 3 + PsihUi.keycapWidth(next) + 5 + PsihUi.width(PsihUi.text(camLabel))
                + 14 + PsihUi.keycapWidth(shift) + 5 + PsihUi.width(PsihUi.text(out));
        boolean hasVoice = v != null && !v.method_1415();
        if (hasVoice) total += 14 + PsihUi.keycapWidth(key(v)) + 5 + PsihUi.width(PsihUi.text(vt));
        int x = cx - total / 2;
        x += PsihUi.keycap(g, x, y, prev, 1f) + 3;
        x += PsihUi.keycap(g, x, y, next, 1f) + 5;
        PsihUi.draw(g, PsihUi.text(camLabel), x, y + 2, TINT);
        x += PsihUi.width(PsihUi.text(camLabel)) + 14;
        x += PsihUi.keycap(g, x, y, shift, 1f) + 5;
        PsihUi.draw(g, PsihUi.text(out), x, y + 2, TINT);
        x += PsihUi.width(PsihUi.text(out)) + 14;
        if (hasVoice) {
            x += PsihUi.keycap(g, x, y, key(v), 1f) + 5;
            PsihUi.draw(g, PsihUi.text(vt), x, y + 2, TINT);
        }
    }

    private static String key(class_304 m) {
        // Drops the side words in Russian and English so left and right keys show their short
        // names.
        return m.method_16007().getString().replace(" слева", "").replace(" справа", "")
                .replace("Left ", "").replace("Right ", "");
    }

    /** Camera timestamp: starts at 02:00:00 and runs from the round's intro. */
    private static String clock(class_310 mc) {
        // Before an intro is set, introAt is negative and the clock holds at 02:00:00; the elapsed
        // time never goes below zero.
        long gt = RoundState.introAt < 0 ? 0 : Math.max(0, (class_156.method_658() - RoundState.introAt) / 1000);
        long sec = 7200 + gt;
        // Hours wrap at 24, so 7200 + 79200 seconds reads 00:00:00.
        return String.format("%02d:%02d:%02d", sec / 3600 % 24, sec / 60 % 60, sec % 60);
    }

    /**
     * Two 1-pixel bars, 18 long, at each of the four corners.
     */
    private static void corners(class_332 g, int x0, int y0, int x1, int y1) {
        int len = 18;
        int c = PsihUi.alpha(TINT, 0.7f);
        g.method_25294(x0, y0, x0 + len, y0 + 1, c);
        g.method_25294(x0, y0, x0 + 1, y0 + len, c);
        g.method_25294(x1 - len, y0, x1, y0 + 1, c);
        g.method_25294(x1 - 1, y0, x1, y0 + len, c);
        g.method_25294(x0, y1 - 1, x0 + len, y1, c);
        g.method_25294(x0, y1 - len, x0 + 1, y1, c);
        g.method_25294(x1 - len, y1 - 1, x1, y1, c);
        g.method_25294(x1 - 1, y1 - len, x1, y1, c);
    }
}
