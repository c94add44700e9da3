/*
 * Draws the centre-screen card for a captive or carried player, showing a countdown, a rescue bar
 * or a timing minigame, and a progress bar. render picks the carried layout when Carry reports the
 * local player as carried. Otherwise it looks up the player's own entry in ClientState.captives by
 * name. Both layouts read the latest struggle round only while it is under 1.5 s old, and turn its
 * result code into the title, colour and shake. They also share the smoothed bar value kept in
 * shown and shownAt.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Карточка пленника в центре экрана: обратный отсчёт, полоса спасения или
 * микроигра вырывания. Та же микроигра показывается, пока игрока несут.
 * Стрелка бежит по шкале; попадание в зелёную зону — успех, промах — карточку
 * встряхивает.
 */
@Environment(EnvType.CLIENT)
public final class CaptiveHud {
    /**
     * Lower bound on card width in pixels; a longer subtitle or prompt widens the card.
     */
    private static final int MIN_W = 176;

    private CaptiveHud() {}

    /** Своя запись из списка пленников (по нику), или null. */
    static PsihNet.Captive self() {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        var me = mc.field_1724.method_7334().name();
        // Compares by profile name and returns the first equal entry; with no local player there
        // is nothing to match.
        for (var c : ClientState.captives) {
            if (c.name().equals(me)) return c;
        }
        return null;
    }

    static String clock(int ticks) {
        // Integer division by 20 turns ticks into whole seconds, and negative values clamp to
        // zero.
        int s = Math.max(0, ticks / 20);
        // Example: 1250 ticks gives 62 s, printed as "1:02"; seconds are padded to two digits,
        // minutes are not.
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    static void render(class_332 g, class_9779 delta) {
        var mc = class_310.method_1551();
        if (mc.field_1690.field_1842 || mc.field_1755 != null) return; // HUD скрыт или открыт экран
        // The carried layout is checked before the captive list, so a carried player never sees
        // the chained card even when listed as a captive.
        if (mc.field_1724 != null && Carry.isCarried(mc.field_1724)) {
            carried(g, mc, delta.method_60637(false));
            return;
        }
        var c = self();
        if (c == null) return;

        float pt = delta.method_60637(false);
        int cx = g.method_51421() / 2;
        int y = g.method_51443() / 2 + 12;
        int h = 66;

        // 1 means the last round hit the zone, 2 a miss, and 0 no fresh round; title, stripe and
        // bar colours all branch on it.
        int result = result();
        String sub = "палата №67 · он вернётся через " + clock(c.ticksLeft());
        String ask = "когда метка на зелёном — рвать цепи, громко";
        // Takes the wider of the subtitle and the key prompt, adds 20 px of padding (10 px each
        // side, matching bx and bw below), and never goes below MIN_W.
        int w = Math.max(MIN_W, Math.max(PsihUi.width(PsihUi.text(sub)),
                promptWidth(mc, ask)) + 20);
        int x0 = cx - w / 2;
        // при срыве — лёгкая встряска карточки
        if (result == 2 && mc.field_1724 != null) {
            // The offset follows the player's age plus partial tick, scaled by 2, so the card
            // wobbles by at most 2 px each way.
            x0 += Math.round(class_3532.method_15374((mc.field_1724.field_6012 + pt) * 3.1F) * 2.0F);
        }

        PsihUi.card(g, x0, y, w, h, 1.0f);
        g.method_25294(x0, y, x0 + 2, y + h,
                result == 1 ? PsihUi.SAFE : PsihUi.DANGER);

        String title = result == 1 ? "ЦЕПЬ ПОДДАЁТСЯ!"
                : result == 2 ? "ЦЕПИ ВРЕЗАЛИСЬ" : "ВАС ПРИКОВАЛИ";
        PsihUi.drawCentered(g, PsihUi.bold(title), x0 + w / 2, y + 6,
                result == 1 ? PsihUi.SAFE : PsihUi.DANGER);

        // Under 200 ticks the countdown turns danger-coloured, and its alpha pulses between 0.3
        // and 1.0 on wall-clock milliseconds.
        boolean late = c.ticksLeft() < 200;
        float pulse = late ? (0.65f + 0.35f * class_3532.method_15374(
                class_156.method_658() / 110f)) : 1f;
        PsihUi.drawCentered(g, PsihUi.text(sub), x0 + w / 2, y + 18,
                PsihUi.alpha(late ? PsihUi.DANGER : PsihUi.MUTED, pulse));

        int bx = x0 + 10, bw = w - 20;
        // Any positive rescue value replaces the minigame; the early return keeps the needle and
        // struggle bar from being drawn.
        if (c.rescue() > 0f) {
            // идёт освобождение — вместо микроигры полоса спасения
            PsihUi.drawCentered(g, PsihUi.text("вас освобождают…"), x0 + w / 2, y + 31, PsihUi.SAFE);
            bar(g, bx, y + 56, bw, c.rescue(), PsihUi.SAFE);
            return;
        }
        // микроигра: подсказка с клавишей + шкала со стрелкой и зелёной зоной
        prompt(g, mc, x0 + w / 2, y + 29, ask);
        needle(g, bx, y + 45, bw);
        // The bar eases toward the captive's struggle value through slide, so jumps between server
        // updates animate over about 120 ms.
        bar(g, bx, y + 56, bw, slide(c.struggle()),
                result == 1 ? PsihUi.SAFE : result == 2 ? PsihUi.DANGER : PsihUi.WARN);
    }

    /** Последний раунд попытки, если он пришёл не позже 1,5 с назад, иначе null. */
    private static FxNet.Struggle struggle() {
        var s = ClientState.struggle;
        // With STALE_MS at 1500, a round older than 1.5 s reads as no round, and result() falls
        // back to 0.
        return s != null
                && class_156.method_658() - ClientState.struggleAt < STALE_MS
                ? s : null;
    }

    private static int result() {
        var s = struggle();
        return s != null ? s.result() : 0;
    }

    /**
     * Must match prompt, which uses the same key text, the same 5 px gap and the same text width;
     * otherwise the centred prompt drifts.
     */
    private static int promptWidth(class_310 mc, String text) {
        return PsihUi.keycapWidth(mc.field_1690.field_1903
                .method_16007().getString()) + 5 + PsihUi.width(PsihUi.text(text));
    }

    private static void prompt(class_332 g, class_310 mc, int cx, int y, String text) {
        String key = mc.field_1690.field_1903.method_16007().getString();
        int x = cx - promptWidth(mc, text) / 2;
        // keycap's return value moves x past the drawn key before the 5 px gap.
        x += PsihUi.keycap(g, x, y, key, 1f) + 5;
        PsihUi.draw(g, PsihUi.text(text), x, y + 2, PsihUi.WARN);
    }

    private static void needle(class_332 g, int bx, int by, int bw) {
        g.method_25294(bx - 1, by - 1, bx + bw + 1, by + 6, PsihUi.INK);
        g.method_25294(bx, by, bx + bw, by + 5, 0xFF1A2120);
        var s = struggle();
        // A negative needle or a non-positive sweep leaves only the empty track; the sweep check
        // also keeps the divisions below from dividing by zero.
        if (s == null || s.needle() < 0 || s.sweep() <= 0) return;
        // зелёная зона успеха
        int z0 = bx + Math.round((float) (bw * s.from()) / s.sweep());
        int z1 = bx + Math.round((float) (bw * (s.from() + s.zone())) / s.sweep());
        g.method_25294(z0, by, z1, by + 5, PsihUi.alpha(PsihUi.SAFE, 0.85f));
        // стрелка — по локальным часам
        float ticks = ClientState.struggleClock.ticks(class_156.method_658());
        // A negative reading from the local clock hides the needle.
        if (ticks < 0f) return;
        // Clamping to 0..1 pins the needle at the right end once the clock passes the sweep.
        float t = class_3532.method_15363(ticks / s.sweep(), 0f, 1f);
        int nx = bx + Math.round(bw * t);
        g.method_25294(nx - 1, by - 2, nx + 1, by + 7, PsihUi.TEXT);
    }

    // полоса плавно подтягивается к целевому значению
    private static float shown;
    /**
     * shown and shownAt are shared by both layouts, so switching between the captive and carried
     * cards continues from the same bar position.
     */
    private static long shownAt;
    private static final long STALE_MS = 1500L;

    private static float slide(float target) {
        long ms = class_156.method_658();
        // k is elapsed ms divided by 120, capped at 1. If 60 ms passed since the last frame, the
        // bar moves halfway to its target; a gap of 120 ms or more, including the first call,
        // snaps it straight to the target.
        float k = Math.min(1f, (ms - shownAt) / 120f);
        shownAt = ms;
        shown = class_3532.method_16439(k, shown, target);
        return shown;
    }

    /** Игрока несут — та же микроигра с другими подписями. */
    private static void carried(class_332 g, class_310 mc, float pt) {
        int cx = g.method_51421() / 2;
        int y = g.method_51443() / 2 + 12;
        int h = 66;
        int result = result();
        String sub = "он несёт вас в палату №67 · догонят — спасут";
        String ask = "когда метка на зелёном — вырываться";
        int w = Math.max(MIN_W, Math.max(PsihUi.width(PsihUi.text(sub)),
                promptWidth(mc, ask)) + 20);
        int x0 = cx - w / 2;
        if (result == 2 && mc.field_1724 != null) {
            x0 += Math.round(class_3532.method_15374((mc.field_1724.field_6012 + pt) * 3.1F) * 2.0F);
        }

        PsihUi.card(g, x0, y, w, h, 1.0f);
        g.method_25294(x0, y, x0 + 2, y + h,
                result == 1 ? PsihUi.SAFE : PsihUi.DANGER);

        // Uses the same result codes as the captive card with carried wording; the subtitle here
        // never pulses because there is no countdown.
        String title = result == 1 ? "ВЫРЫВАЕТЕСЬ!" : result == 2
                ? "ОН ПЕРЕХВАТИЛ КРЕПЧЕ" : "ВАС НЕСУТ";
        PsihUi.drawCentered(g, PsihUi.bold(title), x0 + w / 2, y + 6,
                result == 1 ? PsihUi.SAFE : PsihUi.DANGER);
        PsihUi.drawCentered(g, PsihUi.text(sub), x0 + w / 2, y + 18, PsihUi.MUTED);

        prompt(g, mc, x0 + w / 2, y + 29, ask);

        // The needle track and the bar share the same 10 px inset as the captive card.
        int bx = x0 + 10, bw = w - 20;
        needle(g, bx, y + 45, bw);
        // полоса прогресса, цвет по результату
        bar(g, bx, y + 56, bw, slide(Carry.clientStruggle),
                result == 1 ? PsihUi.SAFE : result == 2 ? PsihUi.DANGER : PsihUi.WARN);
    }

    private static void bar(class_332 g, int x, int y, int w, float p, int color) {
        // A 1 px ink frame surrounds a 3 px track, and the fill width uses p clamped to 0..1, so
        // out-of-range values draw an empty or full bar.
        g.method_25294(x - 1, y - 1, x + w + 1, y + 4, PsihUi.INK);
        g.method_25294(x, y, x + w, y + 3, 0xFF26302D);
        g.method_25294(x, y, x + Math.round(w * class_3532.method_15363(p, 0f, 1f)),
                y + 3, color);
    }

}
