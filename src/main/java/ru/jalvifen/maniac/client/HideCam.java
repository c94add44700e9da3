/*
 * Moves the client camera into a hiding spot, holds it there, and brings it back to the player's
 * normal view. Each hide state from the server goes to onState, which saves the pose now on screen
 * as the start point and stamps the time. pose is then called once per frame: it blends from that
 * start toward the spot, or toward the live camera when leaving, and returns null once the exit
 * blend ends, which turns control off. While control is on, a tick hook forces six key bindings to
 * released and the crosshair is not drawn. All state is static; reset stops control at once.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import ru.jalvifen.maniac.Hiding;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Камера в укрытии.
 *
 *   0 Шкафчик.
 *   1 Кровать.
 *   2 Стол.
 *
 * Камера плавно переезжает в точку укрытия и обратно, внутри слегка «дышит»,
 * а взгляд ограничен углами, свойственными укрытию.
 */
@Environment(EnvType.CLIENT)
public final class HideCam {
    private HideCam() {
    }

    /**
     * Camera position and angles for one frame; the newest one is kept in last.
     */
    @Environment(EnvType.CLIENT)
    public record Pose(class_243 pos, float yaw, float pitch) {
    }

    /**
     * Target state: true blends toward spot, false blends back to the camera values passed to
     * pose.
     */
    private static boolean hidden;
    /**
     * Set only when a message says hidden, so the exit blend and the overlay caption still use the
     * kind of the spot being left.
     */
    private static int kind;
    /** Мировая точка камеры в укрытии. */
    private static class_243 spot = class_243.field_1353;
    /**
     * Direction of the hiding spot; the entry turn, the yaw clamp and the yaw limits are all
     * measured from it.
     */
    private static float spotYaw;
    /** Время начала перехода в мс; &lt; 0 — камера не управляется. */
    private static long changedAt = -1L;
    /**
     * Becomes true after the player entity has been turned to spotYaw, so that turn happens once
     * per entry.
     */
    private static boolean aimed;

    /**
     * Pose at the moment of the last state change; both blends start from these three values.
     */
    private static class_243 fromPos = class_243.field_1353;
    private static float fromYaw;
    private static float fromPitch;
    /**
     * Lets a state change during a blend start from what was last shown instead of jumping to the
     * raw camera.
     */
    private static Pose last;
    /**
     * Remembers that keys were forced off, so the release step after hiding runs once.
     */
    private static boolean keysDropped;

    static void register() {
        // The stock crosshair is drawn only when neither this camera nor SecurityCam is active.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original -> (g, d) -> {
            if (!active() && !SecurityCam.active()) original.render(g, d);
        });
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            if (active()) {
                // Every tick while active, the same six bindings are set to released, so a key
                // held on entry does not stay pressed.
                for (var k : new class_304[]{mc.field_1690.field_1894, mc.field_1690.field_1881,
                        mc.field_1690.field_1913, mc.field_1690.field_1849, mc.field_1690.field_1903,
                        mc.field_1690.field_1867}) {
                    k.method_23481(false);
                }
                keysDropped = true;
            } else if (keysDropped) {
                // After control ends, the key binding class's static method runs once, and only
                // when mc.field_1755 is null; the flag clears either way.
                if (mc.field_1755 == null) class_304.method_1424();
                keysDropped = false;
            }
        });
    }

    public static boolean active() {
        return changedAt >= 0;
    }

    public static boolean hidden() {
        return hidden;
    }

    public static int kind() {
        return kind;
    }

    static void onState(PsihNet.HideState s) {
        class_310 mc = class_310.method_1551();
        // A repeat of the current state is ignored while control is on. With control off, even a
        // repeated "not hidden" starts an exit blend, from the camera to itself.
        if (s.hidden() == hidden && changedAt >= 0) return;
        class_4184 cam = mc.field_1773.method_19418();
        /* Начинаем с того, что показано сейчас: если переход ещё идёт — с последней позы. */
        if (last != null && active()) {
            fromPos = last.pos();
            fromYaw = last.yaw();
            fromPitch = last.pitch();
        } else {
            // No blend in progress, so the start is the live camera position and angles.
            fromPos = cam.method_71156();
            fromYaw = cam.method_19330();
            fromPitch = cam.method_19329();
        }
        hidden = s.hidden();
        changedAt = class_156.method_658();
        if (hidden) {
            kind = s.kind();
            class_2350 look = class_2350.method_10143(s.look());
            // Without a loaded level, the spot comes from the block position alone, with no
            // per-kind offset.
            spot = mc.field_1687 != null ? spotFor(mc.field_1687, kind, s.block(), look)
                    : class_243.method_24953(s.block());
            spotYaw = look.method_10144();
            // Cleared so the one-time turn happens again for this entry.
            aimed = false;
        }
    }

    /**
     * Ends control with no exit blend; kind, spot and the start values are left as they were.
     */
    static void reset() {
        hidden = false;
        changedAt = -1;
        last = null;
    }

    /**
     * Точка камеры по тому, что реально стоит в блоке: для кровати — середина между её половинами.
     */
    private static class_243 spotFor(class_1937 level, int kind, class_2338 block, class_2350 look) {
        // Horizontal step of the look direction, used as a unit vector; positive multiples push
        // toward the look, negative ones away from it.
        class_243 out = new class_243(look.method_10148(), 0, look.method_10165());
        class_243 c = class_243.method_24955(block);
        if (kind == Hiding.LOCKER) {
            // Locker: 0.15 toward the look and 1.53 up from the block point.
            return c.method_1019(out.method_1021(0.15)).method_1031(0, 1.53, 0);
        }
        if (kind == Hiding.DESK) {
            // Desk: 0.25 back against the look and 0.28 up.
            return c.method_1019(out.method_1021(-0.25)).method_1031(0, 0.28, 0);
        }
        class_2680 state = level.method_8320(block);
        // A bed needs both properties; the other half is the neighbour along facing or against it,
        // depending on the part value.
        if (state.method_28498(class_2741.field_12483) && state.method_28498(class_2741.field_12481)) {
            class_2350 facing = state.method_11654(class_2741.field_12481);
            class_2338 other = state.method_11654(class_2741.field_12483) == class_2742.field_12560
                    ? block.method_10093(facing.method_10153()) : block.method_10093(facing);
            /* Между двумя половинами кровати. */
            c = c.method_1019(class_243.method_24955(other)).method_1021(0.5);
            /* Если смотрим вдоль кровати, отодвигаемся дальше. */
            boolean alongBed = look.method_10166() == facing.method_10166();
            // When the look runs along the bed's axis, the push is 0.55 instead of 0.15; the
            // height stays at 0.065.
            return c.method_1019(out.method_1021(alongBed ? 0.55 : 0.15))
                    .method_1031(0, 0.065, 0);
        }
        // A block without both bed properties gets the small push and the low height.
        return c.method_1019(out.method_1021(0.15)).method_1031(0, 0.065, 0);
    }

    /** Допустимое отклонение рыскания от направления укрытия. */
    private static float yawLimit() {
        // Limits in degrees on each side of spotYaw: locker 40, bed 65, anything else 55.
        return kind == Hiding.LOCKER ? 40f : kind == Hiding.BED ? 65f : 55f;
    }

    private static float pitchMin() {
        return kind == Hiding.LOCKER ? -20f : kind == Hiding.BED ? -12f : -15f;
    }

    private static float pitchMax() {
        return kind == Hiding.LOCKER ? 25f : kind == Hiding.BED ? 18f : 30f;
    }

    /** Плавно с обоих концов. */
    private static float ease(float t) {
        // Clamps t, then computes 6t⁵−15t⁴+10t³, which has zero slope at both ends; for example
        // 0.5 maps to 0.5 and 0.75 maps to about 0.896.
        t = class_3532.method_15363(t, 0f, 1f);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /**
     * Поза камеры на этот кадр или null, когда камеру не трогаем.
     */
    public static Pose pose(class_1297 entity, float partial, class_243 camPos, float camYaw, float camPitch) {
        if (changedAt < 0) return null;
        // Seconds since the last state change.
        float t = (class_156.method_658() - changedAt) / 1000f;
        /* Под кроватью и столом высота и горизонталь двигаются в разном темпе. */
        boolean low = kind != Hiding.LOCKER;
        Pose p;
        if (hidden) {
            // Entry takes 0.80 s for a bed or desk and 0.55 s for a locker; k runs from 0 to 1
            // over that time.
            float k = t / (low ? 0.80f : 0.55f);
            if (k >= 1) {
                if (!aimed) { /* один раз разворачиваем игрока по направлению укрытия */
                    // Both angle pairs are written, so the partial-tick angles read below start at
                    // spotYaw and 0 with no sweep.
                    entity.method_36456(spotYaw);
                    entity.method_36457(0);
                    entity.field_5982 = spotYaw;
                    entity.field_6004 = 0;
                    aimed = true;
                }
                // Mouse look stays free inside the limits: the angles are clamped every frame, and
                // the pose then follows the entity's interpolated angles plus the breathing
                // offset.
                clampLook(entity);
                p = new Pose(spot.method_1031(0, breath(t), 0), entity.method_5705(partial),
                        entity.method_5695(partial));
            } else {
                float e = ease(k);
                // For low spots, height finishes at k = 2/3 and horizontal movement waits until k
                // = 0.2. At k = 0.5, height is about 90% done but horizontal is only 28%, so the
                // camera drops first and then slides in.
                float ey = low ? ease(k * 1.5f) : e;
                float eh = low ? ease((k - 0.2f) / 0.8f) : e;
                class_243 pos = new class_243(
                        class_3532.method_16436(eh, fromPos.field_1352, spot.field_1352),
                        class_3532.method_16436(ey, fromPos.field_1351, spot.field_1351),
                        class_3532.method_16436(eh, fromPos.field_1350, spot.field_1350));
                // Yaw turns the short way round using the wrapped difference; pitch settles to
                // level.
                p = new Pose(pos, fromYaw + class_3532.method_15393(spotYaw - fromYaw) * e,
                        class_3532.method_16439(e, fromPitch, 0f));
            }
        } else {
            // Exit lasts 0.55 s. A locker exit waits 0.12 s first: k is negative then, and ease
            // clamps it to 0.
            float k = (t - (low ? 0f : 0.12f)) / 0.55f;
            if (k >= 1) {
                // End of exit: control turns off and the normal camera takes over from this frame
                // on.
                changedAt = -1;
                last = null;
                return null;
            }
            float e = ease(k);
            // Low spots reverse the entry: horizontal finishes by k = 0.75 and height starts only
            // at k = 0.35.
            float ey = low ? ease((k - 0.35f) / 0.65f) : e;
            float eh = low ? ease(k / 0.75f) : e;
            class_243 pos = new class_243(
                    class_3532.method_16436(eh, fromPos.field_1352, camPos.field_1352),
                    class_3532.method_16436(ey, fromPos.field_1351, camPos.field_1351),
                    class_3532.method_16436(eh, fromPos.field_1350, camPos.field_1350));
            // The targets are the camera values passed in on each frame, so the exit tracks a
            // player who is moving.
            p = new Pose(pos, fromYaw + class_3532.method_15393(camYaw - fromYaw) * e,
                    class_3532.method_16439(e, fromPitch, camPitch));
        }
        last = p;
        return p;
    }

    /**
     * Дыхание: когда угроза рядом — мельче и чаще, иначе реже и глубже.
     */
    private static double breath(float t) {
        // The stronger of the two threat levels decides: above 0.35 the sine has a period of about
        // 1.14 s and amplitude 0.0025, otherwise about 3.7 s and 0.006.
        float near = Math.max(ClientState.near, ClientState.chase);
        if (near > 0.35f) return class_3532.method_15374(t * 5.5f) * 0.0025;
        return class_3532.method_15374(t * 1.7f) * 0.006;
    }

    /** Держим взгляд в пределах углов укрытия. */
    private static void clampLook(class_1297 e) {
        // Relative yaw wrapped to ±180. For example, with spotYaw 90 and a locker limit of 40, a
        // yaw of 150 gives 60, which is clamped to 40, so the yaw becomes 130.
        float rel = class_3532.method_15393(e.method_36454() - spotYaw);
        float lim = yawLimit();
        if (Math.abs(rel) > lim) {
            float y = spotYaw + class_3532.method_15363(rel, -lim, lim);
            e.method_36456(y);
            e.field_5982 = y;
        }
        float pitch = class_3532.method_15363(e.method_36455(), pitchMin(), pitchMax());
        // Angles are written back only when clamping changed them, so values within the limits are
        // left untouched.
        if (pitch != e.method_36455()) {
            e.method_36457(pitch);
            e.field_6004 = pitch;
        }
    }
}
