/*
 * Drives client-side scare effects from incoming Scare messages. onScare either stamps a start
 * time for a timed effect, queues delayed footstep sounds, plays a sound at once or spawns a local
 * apparition entity. tick fires due footsteps, may start a sanity stutter and ages the apparition.
 * render and the public queries turn the stored start times into overlays, blackouts, muffling and
 * camera shake. All effects share static fields read against one millisecond clock, where -1 marks
 * an effect as idle, and reset returns them to idle.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_156;
import net.minecraft.class_1632;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5819;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.net.PsihNet;

/** All scare effects: screen FX, stingers, whispers and the apparition. */
@Environment(EnvType.CLIENT)
public final class Scares {
    private static final class_2960 FACE = PsihNet.id("textures/gui/jumpscare.png");
    private static final class_2960 EYES = PsihNet.id("textures/gui/jumpscare_eyes.png");
    private static final class_5819 RANDOM = class_5819.method_43047();

    /**
     * Fixed entity id given to the apparition, so removeGhost can remove it by id and isGhost can
     * recognise it.
     */
    private static final int GHOST_ID = -67067;
    private static final long JUMP_MS = 1000;

    @Environment(EnvType.CLIENT)
    private record Step(long at, String sound, class_243 pos, float volume, float pitch) {}

    private static long jumpAt = -1;
    private static long stingAt = -1;
    private static long hushAt = -1;
    private static long flickerAt = -1;
    private static long stutterAt = -1;
    private static long shakeAt = -1;
    private static long snapAt = -1;
    private static float shakePower;
    private static class_1632 ghost;
    private static long ghostAt;
    private static long ghostSeenAt;
    /**
     * Shared by STEPS and ABOVE, so stepsWatch applies to every entry still pending, whichever
     * scare queued it.
     */
    private static final List<Step> steps = new ArrayList<>();
    private static float stepsYaw;
    private static boolean stepsWatch;

    private Scares() {}

    static void onScare(PsihNet.Scare s) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        long ms = class_156.method_658();
        class_243 at = new class_243(s.x(), s.y(), s.z());
        switch (s.kind()) {
            // Removing the apparition here keeps it from lingering behind the full-screen face.
            case PsihNet.Scare.JUMP -> { // jump
                jumpAt = ms;
                shake(ms, 1.0f);
                removeGhost();
                flat(mc, "scare.jump", 1.0f, 1.0f);
            }
            case PsihNet.Scare.STING -> { // sting
                stingAt = ms;
                shake(ms, 0.35f);
                flat(mc, "scare.sting", 0.9f, 1.0f);
            }
            case PsihNet.Scare.APPARITION -> spawnGhost(mc, at, ms);
            case PsihNet.Scare.STEPS -> { // footsteps approaching
                class_243 me = mc.field_1724.method_73189();
                for (int i = 0; i < 4; i++) {
                    // Each step sits a shrinking fraction of the way from the player to the
                    // source: 1.0, 0.83, 0.66, then 0.49. The four sounds come 540 ms apart with
                    // volume rising from 0.75 to 0.99, so they seem to close in.
                    class_243 p = me.method_1019(at.method_1020(me).method_1021(1.0 - i * 0.17));
                    steps.add(new Step(ms + i * 540L, "maniac.step", p, 0.75f + i * 0.08f, 0.92f));
                }
                // The yaw at queue time is the reference tick uses to cancel the steps if the
                // player turns.
                stepsYaw = mc.field_1724.method_36454();
                stepsWatch = true;
            }
            case PsihNet.Scare.WHISPER -> at(mc, "scare.whisper", at, 0.8f, 0.95f + RANDOM.method_43057() * 0.1f);
            case PsihNet.Scare.RATTLE -> at(mc, "scare.rattle", at, 1.0f, 0.9f + RANDOM.method_43057() * 0.15f);
            case PsihNet.Scare.ABOVE -> { // slow steps
                // Six quieter, lower-pitched steps 610 ms apart drift from the source; the last
                // lands 4.0 blocks along x and 1.5 along z after 3050 ms.
                for (int i = 0; i < 6; i++) {
                    steps.add(new Step(ms + i * 610L, "maniac.step",
                            at.method_1031(i * 0.8, 0, i * 0.3), 0.55f, 0.8f));
                }
                // Because the list is shared, this also stops a turn from cancelling any approach
                // steps still pending.
                stepsWatch = false;
            }
            case PsihNet.Scare.FLICKER -> flickerAt = ms;
            case PsihNet.Scare.SLAM -> at(mc, "ambient.slam", at, 1.0f, 0.85f);
            case PsihNet.Scare.HUSH -> hushAt = ms;
            case PsihNet.Scare.SNAP -> {
                snapAt = ms;
                shake(ms, 0.8f);
            }
            default -> {}
        }
    }

    static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            reset();
            return;
        }
        long ms = class_156.method_658();

        // sanity flicker ramps in below 45%
        float frayed = (0.45f - ClientState.sanity) / 0.45f;
        // Skipping while a blackout is already showing keeps a new stutter from restarting
        // mid-flicker.
        if (frayed > 0 && ClientState.active() && ClientState.flashOn
                && !flickerOff() && RANDOM.method_43057() < 0.007f * frayed) {
            stutterAt = ms;
        }

        // cancel approach footsteps if the subject turns around
        if (stepsWatch && !steps.isEmpty() && Math.abs(
                class_3532.method_15393(mc.field_1724.method_36454() - stepsYaw)) > 100) {
            steps.clear();
        }

        // Walking backwards lets remove(i) drop due steps without skipping the entry that shifts
        // into that slot.
        for (int i = steps.size() - 1; i >= 0; i--) {
            Step s = steps.get(i);
            if (ms >= s.at()) {
                steps.remove(i);
                at(mc, s.sound(), s.pos(), s.volume(), s.pitch());
            }
        }

        tickGhost(mc, ms);
    }

    // -- the apparition -------------------------------------------------

    private static void spawnGhost(class_310 mc, class_243 at, long ms) {
        removeGhost();
        class_1632 v = new class_1632(class_1299.field_6117, mc.field_1687);
        v.method_5838(GHOST_ID);
        class_243 me = mc.field_1724.method_73189();
        // The atan2 angle from the apparition to the player, in degrees minus 90, is the yaw that
        // turns it to face the player. The same value goes into its position, head, body and
        // previous-yaw fields so it faces the player from its first frame.
        float yaw = (float) (class_3532.method_15349(me.field_1350 - at.field_1350, me.field_1352 - at.field_1352)
                * 57.2957763671875) - 90f;
        v.method_5808(at.field_1352, at.field_1351, at.field_1350, yaw, 0);
        v.method_5847(yaw);
        v.method_5636(yaw);
        v.field_6259 = yaw;
        v.field_6220 = yaw;
        v.method_5977(true);
        v.method_5803(true);
        mc.field_1687.method_53875(v);
        ghost = v;
        ghostAt = ms;
        ghostSeenAt = -1;
    }

    private static void tickGhost(class_310 mc, long ms) {
        if (ghost == null) return;
        class_243 eye = mc.field_1724.method_33571();
        class_243 head = ghost.method_73189().method_1031(0, 1.7, 0);
        class_243 to = head.method_1020(eye);
        double d = to.method_1033();
        // Seen means the look vector is within about 13 degrees of the head (dot above 0.975) and
        // the ray check from eye to head comes back with the miss result. The d > 0.1 guard avoids
        // normalising a near-zero vector.
        boolean looking = d > 0.1 && mc.field_1724.method_5828(1.0f).method_1026(to.method_1021(1 / d)) > 0.975
                && mc.field_1687.method_17742(new class_3959(eye, head,
                class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348, mc.field_1724))
                .method_17783() == class_239.class_240.field_1333;
        // ghostSeenAt is -1 until the first look, so the sighting sound plays only once per
        // apparition.
        if (looking && ghostSeenAt < 0) {
            ghostSeenAt = ms;
            at(mc, "scare.apparition", head, 0.7f, 1.0f);
        }
        if (ghostSeenAt >= 0) {
            // turn the head once it has been seen
            ghost.method_5847(ghost.method_36454() + Math.min(1, (ms - ghostSeenAt) / 450f) * 25f);
        }
        // It vanishes 650 ms after being seen, when the player comes within 8 blocks, or after 9
        // seconds unseen.
        boolean done = (ghostSeenAt >= 0 && ms - ghostSeenAt > 650) || d < 8 || ms - ghostAt > 9000;
        if (done) {
            // Backdating the flicker by 300 ms skips its fast strobe phase, giving about 850 ms of
            // solid dark and then the tail strobe.
            if (ghostSeenAt >= 0) flickerAt = ms - 300; // blackout as it leaves
            removeGhost();
        }
    }

    private static void removeGhost() {
        class_310 mc = class_310.method_1551();
        if (ghost != null && mc.field_1687 != null) {
            mc.field_1687.method_2945(GHOST_ID, class_1297.class_5529.field_26999);
        }
        ghost = null;
    }

    /** The apparition only exists client-side. */
    public static boolean isGhost(class_1297 e) {
        return e.method_5628() == GHOST_ID;
    }

    /**
     * Only drops the apparition reference; the world that held it is not touched here.
     */
    static void reset() {
        snapAt = shakeAt = stutterAt = flickerAt = hushAt = stingAt = jumpAt = -1;
        steps.clear();
        ghost = null;
    }

    /** Muffle factor for the whole soundscape during a hush. */
    public static float ambience() {
        if (hushAt < 0) return 1f;
        float t = (class_156.method_658() - hushAt) / 1000f;
        if (t > 3.5f) return 1f;
        // Fades from 1 to 0.2 over the first second, holds 0.2 until 2 s, then climbs back to 1 by
        // 3.5 s. At t = 0.5 it is 0.6, and at t = 2.75 it is also 0.6.
        return t < 1f ? 1 - 0.8f * t : t < 2f ? 0.2f : 0.2f + 0.8f * (t - 2f) / 1.5f;
    }

    public static boolean flickerOff() {
        if (stutterAt >= 0) {
            long t = class_156.method_658() - stutterAt;
            // The stutter blacks out only the odd 60 ms windows in its first 420 ms: 61–119,
            // 180–239 and 300–359 ms.
            if (t < 420) return t > 60 && (t / 60) % 2 == 1;
        }
        if (flickerAt < 0) return false;
        long t = class_156.method_658() - flickerAt;
        if (t > 1700) return false;
        // The flicker strobes every 55 ms, stays dark from 260 to 1150 ms, then blinks in 70 ms
        // windows until 1500 ms.
        if (t < 260) return (t / 55) % 2 == 1;
        if (t < 1150) return true;
        return (t / 70) % 2 == 0 && t < 1500;
    }

    private static void vignette(class_332 g, int w, int h, float k, long ms) {
        float a = k * (0.55f + 0.15f * class_3532.method_15374(ms / 700f));
        // Ring width is a third of the short screen side, but never below 30 pixels.
        int band = Math.max(30, Math.min(w, h) / 3);
        // Each 2-pixel ring draws four edge strips, with alpha falling as (1 - i/band)² toward the
        // centre. The top and bottom strips are inset by 2 pixels so they do not double the
        // corners drawn by the side strips.
        for (int i = 0; i < band; i += 2) {
            float f = 1 - (float) i / band;
            int c = class_9848.method_61318(a * f * f, 0.07f, 0.02f, 0.10f);
            g.method_25294(i, i, i + 2, h - i, c);
            g.method_25294(w - i - 2, i, w - i, h - i, c);
            g.method_25294(i + 2, i, w - i - 2, i + 2, c);
            g.method_25294(i + 2, h - i - 2, w - i - 2, h - i, c);
        }
    }

    /** True briefly after any hard scare. */
    public static boolean recentSting() {
        long ms = class_156.method_658();
        return (stingAt >= 0 && ms - stingAt < 2500) || (jumpAt >= 0 && ms - jumpAt < 2500);
    }

    private static void shake(long ms, float power) {
        shakeAt = ms;
        shakePower = power;
    }

    /** Current camera shake offset (x, y), or null. */
    public static float[] shake() {
        if (shakeAt < 0) return null;
        float t = (class_156.method_658() - shakeAt) / 1000f;
        // Duration and strength both scale with power: a jump at 1.0 lasts 0.85 s with peak offset
        // 6, and a sting at 0.35 lasts 0.525 s with peak 2.1. Strength decays quadratically to
        // zero.
        float len = 0.35f + 0.5f * shakePower;
        if (t > len) return null;
        float k = (1 - t / len) * (1 - t / len) * shakePower * 6f;
        return new float[]{
                class_3532.method_15374(t * 71) * k,
                class_3532.method_15374(t * 53 + 1.3f) * k * 0.7f};
    }

    static void render(class_332 g, class_9779 delta) {
        int w = g.method_51421(), h = g.method_51443();
        long ms = class_156.method_658();

        // blackout frame
        if (flickerOff()) g.method_25294(0, 0, w, h, class_9848.method_61324(150, 0, 0, 0));
        // deep-sanity peripheral darkness
        if (ClientState.active() && ClientState.sanity < 0.3f) {
            vignette(g, w, h, (0.3f - ClientState.sanity) / 0.3f, ms);
        }
        // red flash on a sting
        if (stingAt >= 0 && ms - stingAt < 450) {
            float a = 1 - (ms - stingAt) / 450f;
            g.method_25294(0, 0, w, h, class_9848.method_61318(0.28f * a, 0.6f, 0, 0.02f));
        }
        // camera-snap flash
        if (snapAt >= 0 && ms - snapAt < 900) {
            float a = 1 - (ms - snapAt) / 900f;
            g.method_25294(0, 0, w, h, class_9848.method_61318(0.45f * a * a, 0.55f, 0, 0));
        }
        // faint pulsing tint while caught in a trap
        if (ClientState.trapCaught) {
            float a = 0.06f + 0.04f * class_3532.method_15374(ms / 260f);
            g.method_25294(0, 0, w, h, class_9848.method_61318(a, 0.5f, 0, 0));
        }

        // render is where jumpAt is cleared, once the face has run for JUMP_MS.
        if (jumpAt < 0) return;
        long t = ms - jumpAt;
        if (t > JUMP_MS) {
            jumpAt = -1;
            return;
        }
        if (t < 50) { // frame of black
            g.method_25294(0, 0, w, h, 0xFF000000);
            return;
        }

        // lunge: scale in over ~300ms, hold, then fade
        float k = class_3532.method_15363((t - 50) / 300f, 0, 1);
        float ease = 1 - (1 - k) * (1 - k) * (1 - k);
        float size = h * (0.60f + 0.45f * ease + 0.10f * ((t - 50) / 1000f));
        float j = 0.020f * h * (1 - 0.5f * k);
        int s = Math.round(size);
        int x = Math.round((w - size) / 2f + (RANDOM.method_43057() - 0.5f) * 2 * j);
        int y = Math.round((h - size) / 2f + (RANDOM.method_43057() - 0.5f) * 2 * j + h * 0.06f);
        // From 700 ms the backdrop, face and eyes fade linearly to zero by 1000 ms.
        float fade = t > 700 ? 1 - (t - 700) / 300f : 1;
        // black backdrop
        g.method_25294(0, 0, w, h, class_9848.method_61318(fade, 0, 0, 0));

        int white = class_9848.method_61318(fade, 1, 1, 1);
        // red offset copy behind the face
        g.method_25293(class_10799.field_56883, FACE,
                Math.round(x - j * 1.5f), Math.round(y + j), 0.0f, 0.0f, s, s, 128, 128, 128, 128,
                class_9848.method_61318(0.3f * fade, 1, 0.1f, 0.1f));
        g.method_25293(class_10799.field_56883, FACE, x, y, 0.0f, 0.0f, s, s, 128, 128, 128, 128, white);

        // pulsing eyes over it
        float pulse = 0.75f + 0.25f * class_3532.method_15374(t / 28f);
        g.method_25293(class_10799.field_56883, EYES, x, y, 0.0f, 0.0f, s, s, 128, 128, 128, 128,
                class_9848.method_61318(fade * pulse, 1, 1, 1));

        // strobe of red
        if ((t / 45) % 3 == 0) g.method_25294(0, 0, w, h, class_9848.method_61318(0.14f * fade, 0.7f, 0, 0));
    }

    private static void flat(class_310 mc, String name, float volume, float pitch) {
        // Passes the relative flag with no attenuation and zero coordinates, so the sound plays at
        // the listener rather than at a place in the world.
        mc.method_1483().method_4873(new class_1109(PsihNet.id(name),
                class_3419.field_15251, volume, pitch, RANDOM, false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
    }

    private static void at(class_310 mc, String name, class_243 pos, float volume, float pitch) {
        // Uses linear attenuation at pos, so distance and direction shape the sound.
        mc.method_1483().method_4873(new class_1109(PsihNet.id(name),
                class_3419.field_15251, volume, pitch, RANDOM, false, 0,
                class_1113.class_1114.field_5476, pos.field_1352, pos.field_1351, pos.field_1350, false));
    }
}
