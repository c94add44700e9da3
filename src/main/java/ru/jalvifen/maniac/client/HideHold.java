/*
 * Handles entering a hiding place by holding the use key on it, with progress drawn as a square
 * outline around the screen centre. A block-use callback cancels normal use of beds and hiding
 * places on the client, so the key only feeds the hold counter. Each tick, the counter grows
 * toward Hiding.HOLD_TICKS while the same reachable, free anchor stays targeted, and resets when
 * it doesn't. If it stays full for more than JAM_WAIT extra ticks, it is marked jammed. Leaving a
 * hiding place starts a cooldown that blocks new targets. render draws from the tick's current and
 * previous values.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_9779;

import ru.jalvifen.maniac.Hiding;

/**
 * Вход в укрытие удержанием ПКМ по месту, где можно спрятаться; прогресс рисуется квадратом у прицела.
 */
@Environment(EnvType.CLIENT)
public final class HideHold {
    private HideHold() {
    }

    /** Гасим обычное использование кроватей и укрытий, чтобы ПКМ шёл только на удержание. */
    static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only on the client-side level, for a player whose method_68878 is false, and while
            // BottomHud.owns(); everything else passes through untouched.
            if (!level.method_8608() || player.method_68878() || !BottomHud.owns()) {
                return class_1269.field_5811;
            }
            class_2338 pos = hit.method_17777();
            if (Hiding.isBed(level.method_8320(pos)) || Hiding.isHidingPlace(level, pos)) {
                // Any non-pass result here stops the normal bed or block use, leaving the key
                // press to tick.
                return class_1269.field_21466;
            }
            return class_1269.field_5811;
        });
        ClientTickEvents.END_CLIENT_TICK.register(HideHold::tick);
    }

    /**
     * Укрытие, в которое смотрит игрок, если до него можно дотянуться и оно свободно.
     */
    private static class_2338 aimed(class_310 mc) {
        // No target while a screen is open, while HideCam controls the camera, or while BottomHud
        // does not own.
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null
                || !BottomHud.owns() || HideCam.active()) {
            return null;
        }
        if (!(mc.field_1765 instanceof class_3965 bh)
                || bh.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        class_2338 pos = bh.method_17777();
        if (!Hiding.isHidingPlace(mc.field_1687, pos)) {
            return null;
        }
        // Reach is measured to the anchor from the position-only overload; the level-aware
        // overload gives the returned anchor.
        if (mc.field_1724.method_73189().method_1022(class_243.method_24955(Hiding.anchor(pos))) > Hiding.REACH) {
            return null;
        }
        class_2338 anchor = Hiding.anchor(mc.field_1687, pos);
        // Both checks use the anchor, so aiming at any block of a multi-block place gives the same
        // answer.
        if (ClientState.wrecked.contains(anchor)
                || HiddenBodies.occupied(anchor, mc.field_1724.method_5667())) {
            return null; /* разрушено или уже занято другим */
        }
        return anchor;
    }

    /**
     * True when no post-hiding cooldown is running.
     */
    static boolean ready() {
        return cooldown <= 0;
    }

    static boolean holding() {
        return held > 0;
    }

    static boolean jammed() {
        return jammed;
    }

    /**
     * Anchor targeted on the last tick; a change resets progress.
     */
    private static class_2338 target;
    private static int held;
    /**
     * Previous-tick copies of held and shown; render blends between them by the partial tick.
     */
    private static int prevHeld;
    /** Сколько тиков держат после полного заполнения. */
    private static int overdue;
    private static boolean jammed;
    private static int cooldown;
    /** Видимость квадрата отдельно от прогресса: отпустил — он плавно гаснет. */
    private static float shown;
    private static float prevShown;

    /**
     * Previous value of HideCam.active(), used to catch the tick when hiding ends.
     */
    private static boolean wasHidden;

    /**
     * Extra ticks to hold after the counter is full before it counts as jammed.
     */
    private static final int JAM_WAIT = 6;

    private static void tick(class_310 mc) {
        prevHeld = held;
        prevShown = shown;
        boolean hiddenNow = HideCam.active();
        /* После выхода из укрытия — пауза перед новой попыткой. */
        if (wasHidden && !hiddenNow) {
            // Falling edge of hiding: 60 ticks before a new attempt can start.
            cooldown = 60;
        }
        wasHidden = hiddenNow;
        if (cooldown > 0) {
            cooldown--;
        }
        // During cooldown, targeting isn't even checked.
        class_2338 at = cooldown > 0 ? null : aimed(mc);
        boolean down = mc.field_1690.field_1904.method_1434();
        if (at == null || !down || !at.equals(target)) {
            held = 0; /* отпустил или сменил цель — прогресс сбрасывается */
            // prevHeld is zeroed too, so render doesn't blend from the old progress.
            prevHeld = 0;
            overdue = 0;
            jammed = false;
        }
        target = at;
        if (at != null && down && !jammed) {
            if (held < Hiding.HOLD_TICKS) {
                // Once held reaches HOLD_TICKS, overdue counts up instead; the seventh extra tick
                // sets jammed. jammed stays set until release or a change of target.
                held++;
            } else if (++overdue > JAM_WAIT) {
                /* Заполнено, но укрытие так и не приняло игрока. */
                jammed = true;
            }
        }
        // Visibility steps toward 1 by 0.5 per tick while held (jammed keeps held full), and
        // toward 0 by 0.2 after release, so the square shows within two ticks and fades over five.
        shown = class_3532.method_15348(shown, held > 0 || jammed ? 1f : 0f, held > 0 ? 0.5f : 0.2f);
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.field_1842 || SecurityCam.active()) return;
        float pt = delta.method_60637(false);
        float a = class_3532.method_16439(pt, prevShown, shown);
        // Nearly invisible, so nothing is drawn.
        if (a <= 0.02f) return;
        float progress = jammed ? 1f
                : class_3532.method_15363(class_3532.method_16439(pt, prevHeld, held) / (float) Hiding.HOLD_TICKS, 0f, 1f);
        int cx = g.method_51421() / 2;
        int cy = g.method_51443() / 2;
        /* При заклинивании квадрат дрожит. */
        if (jammed && mc.field_1724 != null) {
            // A jammed square shakes sideways by up to 1.5 px, in time with the player's tick
            // count.
            cx += Math.round(class_3532.method_15374((mc.field_1724.field_6012 + pt) * 2.6f) * 1.5f);
        }
        int half = 8;
        int color = jammed ? -1002436 : -1446682;
        // A dim full outline sits behind the progress arc, with its alpha scaled by the same
        // visibility.
        square(g, cx, cy, half, 1f, PsihUi.alpha(-16052466, 0.55f * a));
        square(g, cx, cy, half, progress, PsihUi.alpha(color, a));
    }

    /** Контур квадрата по часовой стрелке от середины верхней стороны; part — заполненная доля. */
    private static void square(class_332 g, int cx, int cy, int half, float part, int color) {
        int side = half * 2;
        // The perimeter is 8 × half = 64 px; part 0.5 gives 32 px: 8 on the right half of the top,
        // 16 down the right side, 8 along the bottom.
        int len = Math.round(part * side * 4);
        if (len <= 0) return;
        int l = cx - half;
        int t = cy - half;
        int r = cx + half;
        int b = cy + half;
        // Line thickness in pixels; each segment is a filled rectangle this wide.
        int w = 2;
        int n = Math.min(len, half);
        g.method_25294(cx, t, cx + n, t + w, color);
        len -= n;
        n = Math.min(len, side);
        // Each following side takes what is left of len, up to its full length, so the outline
        // grows clockwise without gaps.
        if (n > 0) g.method_25294(r - w, t, r, t + n, color);
        len -= n;
        n = Math.min(len, side);
        if (n > 0) g.method_25294(r - n, b - w, r, b, color);
        len -= n;
        n = Math.min(len, side);
        if (n > 0) g.method_25294(l, b - n, l + w, b, color);
        len -= n;
        n = Math.min(len, half);
        // The last piece grows from the top-left corner toward the centre, closing the loop where
        // it began.
        if (n > 0) g.method_25294(l, t, l + n, t + w, color);
    }
}
