/*
 * Draws the round HUD each frame from the timestamps and fields kept in RoundState, picking what
 * to show by how many seconds have passed since each mark. render is the entry point: a running
 * end screen draws alone and returns, otherwise the death, intro, countdown, wake and lobby layers
 * are each drawn when their time window is open, in that order, so later layers paint over earlier
 * ones. Every fade goes through smooth, a clamped cubic ease, and most text goes through centered.
 * A mark of -1 reads as Float.MAX_VALUE seconds, so a stage without a mark never shows.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_634;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.Difficulty;
import ru.jalvifen.maniac.NightMods;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * HUD поверх мира, целиком на таймлайне: интро, отсчёт до пробуждения, пробуждение,
 * гибель, исход раунда и подсказка в лобби.
 */
@Environment(EnvType.CLIENT)
public final class RoundOverlay {

    /**
     * Length of the end screen in seconds; RoundState.inLobby also reads it, so the lobby hint
     * cannot appear until this window has passed. renderEnd's countdown and progress bar use a
     * fixed 6 instead, so they reach zero half a second before the screen closes.
     */
    static final float END_SECONDS = 6.5f;
    /** Полная длина интро, секунды. */
    static final float INTRO_SECONDS = 5.2f;
    /**
     * Window after wokeAt during which renderWake draws; its text fade-out runs from 2.1 to 2.8 s
     * and so ends exactly at this limit.
     */
    private static final float WAKE_SECONDS = 2.8f;
    /** Сколько секунд держится надпись «ВЫ ПОГИБЛИ». */
    private static final float DIED_TITLE_SECONDS = 2.6f;

    private static final class_2960 VIGNETTE = PsihNet.id("textures/gui/vignette.png");
    /**
     * Built once and reused every frame as the icon above the maniac-win title.
     */
    private static final class_1799 SKULL = new class_1799(class_1802.field_8791);

    private RoundOverlay() {}

    public static void render(class_332 g, class_9779 delta) {
        var mc = class_310.method_1551();
        // Nothing is drawn when field_1842 is set or field_1724 is null; the code below
        // dereferences field_1724, so this check must come first.
        if (mc.field_1690.field_1842 || mc.field_1724 == null) {
            return;
        }
        // since() treats differences from this value as milliseconds, so the marks in RoundState
        // must be on the same clock.
        long now = class_156.method_658();

        // Clears the death mark once method_7325 is false and more than 3 s have passed since
        // death; within those first 3 s the death screen stays whatever that check returns.
        if (RoundState.diedAt >= 0 && !mc.field_1724.method_7325() && RoundState.since(RoundState.diedAt, now) > 3f) {
            // слетели со спектатора — экрана гибели больше нет
            RoundState.diedAt = -1;
        }
        var f = mc.field_1772;
        float endAge = RoundState.since(RoundState.endAt, now);
        // The end screen owns the frame: the early return hides every other layer for END_SECONDS
        // after endAt, and only while end is non-null.
        if (endAge < END_SECONDS && RoundState.end != null) {
            renderEnd(g, f, endAge, RoundState.end);
            return;
        }
        if (RoundState.diedAt >= 0) {
            renderDied(g, f, RoundState.since(RoundState.diedAt, now));
        }

        float introAge = RoundState.since(RoundState.introAt, now);
        if (introAge < INTRO_SECONDS) {
            renderIntro(g, f, introAge);
        }
        // Starts 0.4 s before the intro ends so it overlaps the intro's fade-out; it hides while
        // SecurityCam is active and stops once wakeAt is past, which includes the -1 set on wake
        // and end.
        if (RoundState.wakeAt > now && introAge > INTRO_SECONDS - 0.4f && !SecurityCam.active()) {
            renderCountdown(g, f, (RoundState.wakeAt - now) / 1000f, now);
        }

        float wakeAge = RoundState.since(RoundState.wokeAt, now);
        if (wakeAge < WAKE_SECONDS) {
            renderWake(g, f, wakeAge);
        }

        // The hint also needs field_1755 to be null, so it stays off while that screen field is
        // set.
        if (RoundState.inLobby(now) && mc.field_1755 == null) {
            renderLobbyHint(g, f);
        }
    }

    /** Экран раунда: сложность, ночь и цель. */
    private static void renderIntro(class_332 g, class_327 f, float t) {
        int w = g.method_51421();
        int h = g.method_51443();

        // затемнение экрана, уходящее после начала интро
        float dim = t < 0.6f ? 1f : 1f - smooth((t - 0.6f) / 1.6f);
        if (dim > 0.01f) {
            g.method_25294(0, 0, w, h, class_9848.method_61318(dim, 0.012f, 0.016f, 0.016f));
        }

        // полосы — проступают и уходят
        float bars = Math.min(smooth(t / 0.45f), 1f - smooth((t - 4.4f) / 0.7f));
        int bar = Math.round(h * 0.11f * bars);
        if (bar > 0) {
            g.method_25294(0, 0, w, bar, 0xFF040606);
            g.method_25294(0, h - bar, w, h, 0xFF040606);
        }

        // Text alpha fades in over 0.7–1.3 s and out over 4.1–4.9 s; the early return skips all
        // text outside that span, while the dim and bars above still draw.
        float a = Math.min(smooth((t - 0.7f) / 0.6f), 1f - smooth((t - 4.1f) / 0.8f));
        if (a <= 0.01f) {
            return;
        }

        int cy = Math.round(h * 0.36f);
        List<NightMods.Mod> mods = RoundState.night;
        Difficulty.Level lvl = RoundState.difficulty;

        // The difficulty line waits for a settings packet, since until then difficulty holds only
        // the NORMAL default.
        if (RoundState.settingsKnown) {
            centered(g, f, "СЛОЖНОСТЬ: " + lvl.title.toUpperCase(Locale.ROOT),
                    w / 2, cy - 34, 1f, PsihUi.difficulty(lvl), a);
        }
        String title = mods.isEmpty()
                ? "НОЧНАЯ СМЕНА · КОРПУС Б"
                : "ЭТА НОЧЬ: " + String.join(" · ", mods.stream().map(m -> m.title).toList());
        centered(g, f, title, w / 2, cy - 22, 1f, mods.isEmpty() ? PsihHud.MUTED : PsihHud.WARN, a);
        centered(g, f, "ВЫ — ВРАЧИ", w / 2, cy, 3f, PsihHud.TEXT, a);
        // A divider 52 px wide and 1 px high under the large title, with alpha taken from a scaled
        // to 0–255.
        g.method_25294(w / 2 - 26, cy + 30, w / 2 + 26, cy + 31,
                class_9848.method_61330(class_3532.method_15375(a * 255.0f), PsihHud.SAFE));
        centered(g, f, "Пациент из палаты №67 на свободе. Выбирайтесь",
                w / 2, cy + 38, 1f, PsihHud.TEXT, a * 0.9f);

        // коробка с правилами — только если есть что сказать
        List<String> rules = new ArrayList<>();
        if (RoundState.settingsKnown && RoundState.darkness) {
            rules.add("ПОЛНАЯ ТЕМНОТА — Электрощит мёртв, ставню поднимет аккумулятор");
        }
        if (RoundState.settingsKnown && lvl == Difficulty.Level.HARDCORE) {
            rules.add("ХАРДКОР — Вырваться от него труднее всего");
        }
        int ry = cy + 58;
        // rn counts the rule lines plus one line per mod, so the backing box is rn × 12 px tall
        // plus padding and 16 px wider than the widest line rw.
        int rn = rules.size() + mods.size();
        if (rn > 0) {
            int rw = 0;
            for (String r : rules) {
                rw = Math.max(rw, f.method_1727(r));
            }
            for (NightMods.Mod m : mods) {
                rw = Math.max(rw, f.method_1727(m.title + " — " + m.line));
            }
            g.method_25294(w / 2 - rw / 2 - 8, ry - 4, w / 2 + rw / 2 + 8, ry + rn * 12 + 1,
                    class_9848.method_61330(class_3532.method_15375(a * 153.0f), 0x050707));
        }
        for (String r : rules) {
            centered(g, f, r, w / 2, ry, 1f, PsihHud.DANGER, a * 0.95f);
            ry += 12;
        }
        // ry has already moved past the rule lines, so i × 12 continues the same 12 px spacing for
        // the mod lines.
        for (int i = 0; i < mods.size(); i++) {
            centered(g, f, mods.get(i).title + " — " + mods.get(i).line, w / 2, ry + i * 12, 1f,
                    PsihHud.WARN, a * 0.95f);
        }
    }

    /** Обратный отсчёт до пробуждения — в правом верхнем углу. */
    private static void renderCountdown(class_332 g, class_327 f, float sec, long now) {
        int w = g.method_51421();
        int x = w - 8;
        int y = 8;
        int s = class_3532.method_15386(sec);
        // Five whole seconds or fewer switch to the danger colour and an alpha that pulses with
        // now / 160.
        boolean urgent = s <= 5;
        float pulse = urgent ? 0.6f + 0.4f * class_3532.method_15362(now / 160f) : 1f;
        int col = class_9848.method_61330(class_3532.method_15375(pulse * 255.0f), urgent ? PsihUi.DANGER : PsihUi.GOLD);

        // Minutes and zero-padded seconds; s = 75 gives "1:15".
        String t = "%d:%02d".formatted(s / 60, s % 60);
        int tw = f.method_1727(t);
        String cap = "маньяк проснётся через ";
        int cw = f.method_1727(cap);
        // The time is right-aligned to x = w − 8 and the caption is drawn directly to its left, so
        // the pair ends at the right margin.
        g.method_51439(f, PsihUi.ui(t), x - tw, y, col, true);
        g.method_51439(f, PsihUi.ui(cap), x - tw - cw, y, PsihUi.MUTED, true);

        // тонкая полоса прогресса под строкой
        float total = Math.max(1f, (RoundState.wakeAt - RoundState.introAt) / 1000f);
        int lw = tw + cw;
        int done = Math.round(lw * class_3532.method_15363(sec / total, 0f, 1f));
        g.method_25294(x - lw, y + 11, x, y + 12, 0x40FFFFFF);
        g.method_25294(x - done, y + 11, x, y + 12, col);
    }

    /** Пробуждение — вспышка красного с виньеткой и короткая надпись. */
    private static void renderWake(class_332 g, class_327 f, float t) {
        int w = g.method_51421();
        int h = g.method_51443();

        // красная вспышка и виньетка
        float vig = 1f - smooth(t / 0.7f);
        if (vig > 0.01f) {
            g.method_25294(0, 0, w, h, class_9848.method_61318(vig * 0.35f, 0.55f, 0.02f, 0.03f));
            g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
                    class_9848.method_61318(vig, 0.6f, 0.01f, 0.02f));
        }

        // Text fades in over the first 0.25 s and out over 2.1–2.8 s.
        float a = Math.min(smooth(t / 0.25f), 1f - smooth((t - 2.1f) / 0.7f));
        int cy = Math.round(h * 0.34f);
        centered(g, f, "МАНЬЯК ПРОСНУЛСЯ", w / 2, cy, 2.5f, PsihHud.DANGER, a);
        centered(g, f, "Он вышел на охоту. Бег слышно издалека.", w / 2, cy + 30, 1f, PsihHud.TEXT, a * 0.9f);
    }

    /** Гибель: вспышка с надписью, затем плашка с подсказкой. */
    private static void renderDied(class_332 g, class_327 f, float t) {
        int w = g.method_51421();
        int h = g.method_51443();

        // нарастающее затемнение
        g.method_25294(0, 0, w, h, class_9848.method_61318(Math.min(1f, t / 0.8f) * 0.28f, 0.02f, 0f, 0f));

        // «ВЫ ПОГИБЛИ» с красной вспышкой
        if (t < DIED_TITLE_SECONDS) {
            float flash = 1f - smooth(t / 0.9f);
            if (flash > 0.01f) {
                g.method_25294(0, 0, w, h, class_9848.method_61318(flash * 0.5f, 0.45f, 0f, 0.02f));
            }
            float a = Math.min(smooth(t / 0.3f), 1f - smooth((t - 1.9f) / 0.7f));
            centered(g, f, "ВЫ ПОГИБЛИ", w / 2, Math.round(h * 0.36f), 3f, PsihHud.DANGER, a);
            return;
        }

        // затем плашка с подсказкой, за кем наблюдать
        float b = smooth((t - DIED_TITLE_SECONDS) / 0.5f);
        // An empty watching name, which is the value reset() leaves, falls back to a generic word.
        String who = RoundState.watching.isEmpty() ? "выжившими" : RoundState.watching;
        String line = "Наблюдайте за " + who + " — вещи врачей ещё могут спасти раунд";
        int lw = f.method_27525(PsihUi.ui(line));
        int bw = lw + 24;
        int bh = 34;
        int bx = (w - bw) / 2;
        // The card slides up 12 px into place as b goes from 0 to 1; its width is the text width
        // plus 24 px of padding.
        int by = h - 72 - Math.round((1f - b) * 12f);
        PsihUi.card(g, bx, by, bw, bh, b);
        g.method_51439(f, PsihUi.ui("Вы погибли"), bx + 12, by + 7, PsihUi.alpha(PsihHud.DANGER, b), true);
        g.method_51439(f, PsihUi.ui(line), bx + 12, by + 19, PsihUi.alpha(PsihUi.MUTED, b), true);
    }

    /** Экран исхода: победа врачей зелёным, победа маньяка алым, и итоги раунда. */
    private static void renderEnd(class_332 g, class_327 f, float t, PsihNet.RoundEvent ev) {
        int w = g.method_51421();
        int h = g.method_51443();
        // Calling equals on the literal also accepts a null winner; any value other than "doctors"
        // draws the maniac-win screen.
        boolean doctorsWon = "doctors".equals(ev.winner());
        int acc = doctorsWon ? PsihHud.SAFE : PsihHud.DANGER;

        float fade = smooth(t / 0.6f);
        g.method_25294(0, 0, w, h, class_9848.method_61318(fade * 0.86f, 0.012f, 0.016f, 0.016f));
        g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
                doctorsWon
                        ? class_9848.method_61318(fade * 0.8f, 0.1f, 0.55f, 0.25f)
                        : class_9848.method_61318(fade * 0.9f, 0.6f, 0.02f, 0.04f));

        float title = smooth((t - 0.25f) / 0.5f);
        int cy = Math.round(h * 0.3f);
        // иконка над заголовком
        g.method_71048();
        var pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(w / 2f, cy - 36);
        pose.scale(3f, 3f);
        g.method_51427(doctorsWon ? Items.exit() : SKULL, -8, -8);
        pose.popMatrix();
        g.method_71048();
        centered(g, f,
                doctorsWon ? "ВРАЧИ ВЫБРАЛИСЬ" : "МАНЬЯК ПОБЕДИЛ",
                w / 2, cy, 3f, acc, title);
        centered(g, f,
                doctorsWon ? "Двери корпуса Б остались позади" : "Из корпуса никто не вышел",
                w / 2, cy + 30, 1f, PsihHud.TEXT, title);

        // Ticks become seconds at 20 per second; 2530 ticks give 126 s, shown as "2:06".
        int seconds = ev.durationTicks() / 20;
        // keys and ingredients are read as bit masks, so bitCount gives the number collected: keys
        // = 0b1011 gives 3. The item total is fixed at 6.
        String[][] cells = {
                {"ВРЕМЯ", "%d:%02d".formatted(seconds / 60, seconds % 60)},
                {"КЛЮЧИ", Integer.bitCount(ev.keys()) + "/" + ClientState.keyTotal},
                {"ВЕЩИ", Integer.bitCount(ev.ingredients()) + "/6"},
                {"ОГЛУШЕНИЙ", String.valueOf(ev.stuns())},
        };
        int cellW = 84;
        int gap = 6;
        // Four cells 84 px wide with three 6 px gaps give 354 px, centred by sx.
        int total = cells.length * cellW + (cells.length - 1) * gap;
        int sx = (w - total) / 2;
        int sy = cy + 54;
        float a = smooth((t - 0.7f) / 0.5f);
        if (a > 0.01f) {
            for (int i = 0; i < cells.length; i++) {
                int x = sx + i * (cellW + gap);
                // Values start 8 px low and settle into place as a rises to 1.
                int off = Math.round((1f - a) * 8f);
                centered(g, f, cells[i][0], x + cellW / 2, sy + off + 4, 1f, PsihUi.GOLD, a);
                pose.pushMatrix();
                // Each value is drawn at 1.5× scale, so half its scaled width is its width × 0.75;
                // subtracting that centres it in the cell.
                pose.translate(x + cellW / 2f - f.method_1727(cells[i][1]) * 0.75f, sy + off + 17);
                pose.scale(1.5f, 1.5f);
                g.method_51439(f, PsihUi.ui(cells[i][1]), 0, 0,
                        class_9848.method_61330(class_3532.method_15375(a * 255.0f), PsihHud.TEXT), true);
                pose.popMatrix();
            }
        }

        // Whole seconds left out of a fixed 6, clamped so it never goes below 0.
        int left = Math.max(0, class_3532.method_15386(6f - t));
        centered(g, f, "Возврат в лобби через " + left + " с", w / 2, sy + 52, 1f, PsihHud.MUTED, a);
        // тонкий индикатор прогресса
        int pw = 120;
        int px = w / 2 - pw / 2;
        int done = Math.round(pw * class_3532.method_15363(t / 6f, 0f, 1f));
        g.method_25294(px, sy + 64, px + pw, sy + 65, 0xFF1E2624);
        g.method_25294(px, sy + 64, px + done, sy + 65, acc);
    }

    private static void renderLobbyHint(class_332 g, class_327 f) {
        int w = g.method_51421();
        int y = 8;
        int cx = w / 2;
        class_634 conn = class_310.method_1551().method_1562();
        // The count is the size of the connection's method_2880 collection, or 0 while there is no
        // connection.
        String count = "Лобби · игроков " + (conn == null ? 0 : conn.method_2880().size());
        g.method_51439(f, PsihUi.ui(count), cx - f.method_1727(count) / 2, y, PsihUi.GOLD, true);
        String help = "H — ИГРОКИ И УПРАВЛЕНИЕ";
        g.method_51439(f, PsihUi.ui(help), cx - f.method_1727(help) / 2, y + 11, PsihUi.TEXT, true);
    }

    /** Центрированный текст с масштабом и плавной альфой — почти весь HUD стоит на этом. */
    static void centered(class_332 g, class_327 f, String s, int cx, int y, float scale,
                         int rgb, float a) {
        // Near-transparent text is skipped before any pose push, so callers can pass faded-out
        // alpha on every frame.
        if (a <= 0.01f) {
            return;
        }
        var pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(cx, y);
        pose.scale(scale, scale);
        // Translating to (cx, y) and drawing at minus half the width centres the text at any
        // scale; alpha is clamped to 0–1 before scaling, and the last argument is true only at
        // scale 2 or more.
        g.method_51439(f, PsihUi.ui(s), -f.method_27525(PsihUi.ui(s)) / 2, 0,
                class_9848.method_61330(class_3532.method_15375(class_3532.method_15363(a, 0f, 1f) * 255.0f), rgb),
                scale >= 2f);
        pose.popMatrix();
    }

    /**
     * Smoothstep 3t² − 2t³ on the input clamped to 0–1: 0 gives 0, 0.5 gives 0.5 and 1 gives 1,
     * easing each fade at both ends, and out-of-range inputs hold at the ends.
     */
    private static float smooth(float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
