package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

import ru.jalvifen.maniac.Capture;
import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.WorkCheck;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Client strip of the stash: the progress meter, the timing check and the verdict that follows.
 * Hidden while an interface is open and under the security-camera view.
 */
@Environment(EnvType.CLIENT)
public final class StashHud {
    /** Meter strip width. */
    private static final int W = 84;

    /**
     * Starting state: inactive, no progress, no result, empty label. Integer.MIN_VALUE in checkIn
     * means no timing check is pending, and both render and the packet handler test for it.
     */
    private static PsihNet.StashState state = new PsihNet.StashState(false, 0f, Integer.MIN_VALUE, 0, "");

    /**
     * Fade of the whole strip, from 0 to 1. Each pair keeps the previous tick's value so render
     * can interpolate with the partial tick.
     */
    private static float shown;
    private static float prevShown;
    private static float bar;
    private static float prevBar;

    /** Verdict banner: result of the last settled attempt + ticks left to show it. */
    private static int lastResult;
    /**
     * Set to 14 when a new non-zero result arrives, and counted down once per tick.
     */
    private static int resultTicks;

    /** Needle of the timing check. */
    private static final NeedleClock CHECK = new NeedleClock();

    /** Ticks since the last state packet: without packets the state clears itself after a short gap. */
    private static int silent;
    /** Previous frame's jump key state, for the rising-edge tap. */
    private static boolean jumpWasDown = true;
    /** Carry state of the previous frame: clicks queued before a fresh pickup are swallowed. */
    private static boolean wasCarried;

    private StashHud() {
    }

    /** Listens for the server's stash state. */
    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.StashState.TYPE, (s, context) -> {
            // Only a non-zero result that differs from the current one restarts the banner, so
            // repeated packets carrying the same result don't extend it. Result 1 is drawn as
            // clean and 2 as a burst.
            if (s.result() != WorkCheck.NONE && s.result() != state.result()) {
                lastResult = s.result();
                resultTicks = 14;
            }
            if (state.active() && !s.active()) {
                // The stash just ended: let go of the key held for it.
                class_310.method_1551().field_1690.field_1904.method_23481(false);
            }
            state = s;
            silent = 0;
            // Sync the needle with the server's countdown; -1 when no check is pending.
            CHECK.heard(s.checkIn() == Integer.MIN_VALUE ? -1 : WorkCheck.LEAD - s.checkIn(), 0, class_156.method_658());
        });
    }

    static boolean active() {
        return state.active();
    }

    /**
     * Sends a tap on a fresh jump press (or on any jump click while carried or tied); returns true
     * while the stash holds the player still.
     */
    public static boolean holdStill(boolean jumpDown) {
        class_310 mc = class_310.method_1551();
        boolean dragging = state.active() && mc.field_1724 != null && mc.field_1755 == null;
        // While carried or tied every jump click counts; clicks queued before the carry began are dropped.
        boolean carriedOrTied = mc.field_1724 != null && mc.field_1755 == null
                && (Carry.onShoulder(mc.field_1724) || Capture.isTied(mc.field_1724));
        boolean struggle = false;
        while (carriedOrTied && mc.field_1690.field_1903.method_1436()) struggle = true;
        // On the first carried or tied frame the drained clicks are thrown away.
        if (carriedOrTied && !wasCarried) struggle = false;
        wasCarried = carriedOrTied;
        // Outside the box a tap needs the stash active and the jump key going from up to down.
        boolean tap = carriedOrTied ? struggle
                : dragging && jumpDown && !jumpWasDown;
        // Sends only if the server accepts this payload.
        if (tap && ClientPlayNetworking.canSend(PsihNet.StashTap.TYPE))
            ClientPlayNetworking.send(new PsihNet.StashTap());
        jumpWasDown = jumpDown;
        // Returns whether the stash holds the player, not whether a tap was sent.
        return dragging;
    }

    static void tick() {
        // With no state packet for 30 ticks the stash is treated as over and its key is released.
        if (state.active() && ++silent > 30) {
            state = new PsihNet.StashState(false, 0f, Integer.MIN_VALUE, 0, "");
            class_310.method_1551().field_1690.field_1904.method_23481(false);
        }
        prevShown = shown;
        prevBar = bar;
        // Fades in faster than it fades out (0.35 against 0.15 per tick).
        shown = class_3532.method_15348(shown, state.active() ? 1f : 0f, state.active() ? 0.35f : 0.15f);
        bar = class_3532.method_15348(bar, state.progress(), 0.08f);
        // Once fully faded, the bar snaps to empty so the next stash doesn't slide down from old
        // progress.
        if (!state.active() && shown <= 0f) {
            prevBar = 0f;
            bar = 0f;
        }
        if (resultTicks > 0) resultTicks--;
    }

    /**
     * Clears the needle and the banner too. lastResult stays, but it is only read while
     * resultTicks is above zero.
     */
    static void reset() {
        state = new PsihNet.StashState(false, 0f, Integer.MIN_VALUE, 0, "");
        prevBar = 0f;
        bar = 0f;
        prevShown = 0f;
        shown = 0f;
        CHECK.reset();
        resultTicks = 0;
    }

    /** Draws the label, the meter and, while a check is pending, the timing strip. */
    static void render(class_332 graphics, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Skipped while a screen is open or the security camera view is on.
        if (mc.field_1690.field_1842 || mc.field_1755 != null || SecurityCam.active()) return;
        float pt = tickCounter.method_60637(false);
        float alpha = class_3532.method_16439(pt, prevShown, shown);
        // Nearly invisible: nothing is drawn.
        if (alpha <= 0.02f) return;

        int cx = graphics.method_51421() / 2;
        int y = graphics.method_51443() / 2 + 12;
        // The verdict colours and text show only while the banner still has ticks left.
        boolean burst = resultTicks > 0 && lastResult == WorkCheck.MISS;
        boolean clean = resultTicks > 0 && lastResult == WorkCheck.HIT;
        int x = cx - W / 2;
        // On a burst the strip shakes sideways by up to 2 px.
        if (burst && mc.field_1724 != null)
            x += Math.round(class_3532.method_15374((mc.field_1724.field_6012 + pt) * 3.1f) * 2f);

        // Label line (persistent meter state or the verdict).
        String label = burst ? "сорвалось!" : clean ? "чисто" : state.label().isEmpty() ? "достаю…" : state.label();
        int labelColor = burst ? 0xFFE0463C : clean ? 0xFF7BE0A4 : 0xFFE9ECE6;
        PsihUi.drawCentered(graphics, PsihUi.text(label), cx, y, PsihUi.alpha(labelColor, alpha));

        // Meter strip.
        int by = y + 11;
        // Clamped so an overshoot never fills past the strip.
        float p = class_3532.method_15363(class_3532.method_16439(pt, prevBar, bar), 0f, 1f);
        // A 1 px dark frame around the 3 px track.
        graphics.method_25294(x - 1, by - 1, x + W + 1, by + 4, PsihUi.alpha(0xEB080B0A, alpha));
        graphics.method_25294(x, by, x + W, by + 3, PsihUi.alpha(0xFF26302D, alpha));
        int fill = burst ? 0xFFE0463C : clean ? 0xFF7BE0A4 : 0xFFF0B43C;
        // For example, p = 0.5 fills 42 of the 84 px.
        graphics.method_25294(x, by, x + Math.round(W * p), by + 3, PsihUi.alpha(fill, alpha));

        // Timing check: the keycap plus a strip with the target zone.
        if (state.checkIn() != Integer.MIN_VALUE)
            renderCheck(graphics, cx, by + 9, alpha);
    }

    private static void renderCheck(class_332 graphics, int cx, int y, float alpha) {
        // The strip spans 32 ticks of the needle clock.
        int total = WorkCheck.LEAD + WorkCheck.WINDOW + WorkCheck.TAIL;
        // Negative ticks pin the needle to the left edge.
        float t = class_3532.method_15363(Math.max(0, CHECK.ticks(class_156.method_658())) / (float) total, 0f, 1f);
        String key = class_310.method_1551().field_1690.field_1903.method_16007().getString();
        int kw = PsihUi.keycapWidth(key);
        // The keycap, a 5 px gap and the strip together share the same 84 px as the meter.
        int w = W - kw - 5;
        int x = cx - W / 2 + kw + 5;
        PsihUi.keycap(graphics, cx - W / 2, y - 3, key, alpha);
        graphics.method_25294(x - 1, y - 1, x + w + 1, y + 6, PsihUi.alpha(0xEB080B0A, alpha));
        graphics.method_25294(x, y, x + w, y + 5, PsihUi.alpha(0xFF1A2120, alpha));
        // The zone covers ticks 14 to 22 of 32. With w = 60 it runs from x + 26 to x + 41.
        int z0 = x + Math.round(w * (float) WorkCheck.LEAD / total);
        int z1 = x + Math.round(w * (float) (WorkCheck.LEAD + WorkCheck.WINDOW) / total);
        graphics.method_25294(z0, y, z1, y + 5, PsihUi.alpha(0xFF7BE0A4, alpha * 0.85f));
        int nx = x + Math.round(w * t);
        graphics.method_25294(nx - 1, y - 2, nx + 1, y + 7, PsihUi.alpha(0xFFE9ECE6, alpha));
    }
}
