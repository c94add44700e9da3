/*
 * Draws the in-round client HUD in two passes. renderOverlay tints the whole screen with a
 * vignette that darkens with proximity, a red layer that pulses like a heartbeat during a chase, a
 * bluish layer while stunned and a jittered grain tile, then hands over to HidingOverlay.
 * renderHud waits until the intro has nearly ended, then stacks content from the top centre: the
 * objective and hint lines, the threat banner, and then either the Tab status sheet or the newest
 * toast. Each step returns the y below what it drew, so the next step starts there. Inputs come
 * from ClientState and RoundState, and the only state kept here is the sheet animation fraction.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.Capture;
import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Отрисовка в раунде: оверлей, текущее задание, уведомления-карточки + лист статуса по Tab.
 */
@Environment(EnvType.CLIENT)
public final class PsihHud {
    static final int BG = -804581618;
    static final int BORDER = -14274515;
    static final int TEXT = -1514280;
    static final int MUTED = -7695217;
    static final int DANGER = -1755077;
    static final int WARN = -673731;
    static final int SAFE = -9633905;
    static final int STUN = -11290897;
    private static final class_2960 VIGNETTE = PsihNet.id("textures/gui/vignette.png");
    private static final class_2960 GRAIN = PsihNet.id("textures/gui/grain.png");
    private static final class_2960 HEART = class_2960.method_60656("hud/heart/full");
    private static final class_2960 HEART_EMPTY = class_2960.method_60656("hud/heart/container");
    private static final class_2960 HEART_HALF = class_2960.method_60656("hud/heart/half");
    /**
     * Toast lifetime in milliseconds; renderNews fades a toast from 3600 ms to zero at 4200 ms, so
     * removal at this age drops nothing still visible.
     */
    private static final long TOAST_MS = 4200L;

    private PsihHud() {}

    /** Текущее задание по состоянию раунда. */
    private static String objective(PsihNet.GameState g) {
        // Свет погас (и это не тёмный раунд) — сначала электрощит.
        if (ClientState.powerOff && !RoundState.darkRound())
            return ClientState.panelFault >= 0
                ? "Почините электрощит ремкомплектом"
                : "Поднимите рубильники на электрощите · " + ClientState.switchesUp() + "/4";
        // Once the serum is held, ingredient progress no longer matters; only the power check
        // above comes first.
        if (g.serum()) return "Бегите к главному выходу";
        // ingredients() and lab() are bitmasks with one bit per escape item, so bitCount gives
        // items held and items applied out of six. Example: ingredients 0b001011 and lab 0b000011
        // give have 3 and gave 2, which selects the apply-at-exit line with 2/6.
        int have = Integer.bitCount(g.ingredients());
        int gave = Integer.bitCount(g.lab());
        // All six applied overrides every other progress message.
        if (gave == 6) return "Ставня поднимается…";
        if (have > gave) return "Примените вещи у главного выхода · " + gave + "/6";
        if (gave > 0) return "Ищите остальное для выхода · " + gave + "/6";
        return "Соберите всё для побега";
    }

    /** Строки о пленниках: кого несёт маньяк и кто в цепях. */
    private static List<String> captiveLines(class_310 mc) {
        String carried = Carry.clientCarried;
        // Without a local player there is no position to measure from, so no lines are produced.
        if (mc.field_1724 == null) return List.of();
        if (ClientState.captives.isEmpty() && carried.isEmpty()) return List.of();
        String me = mc.field_1724.method_7334().name();
        List<String> out = new ArrayList<>();
        // A carried player gets no line about themselves.
        if (!carried.isEmpty() && !carried.equals(me)) {
            String far = "";
            // Scans every player in the world for the carried name; if none matches, the distance
            // suffix stays empty.
            for (var p : mc.field_1687.method_18456()) if (p.method_7334().name().equals(carried))
                far = " · " + Math.round(p.method_5739(mc.field_1724)) + " м";
            out.add(carried + " у маньяка на плече" + far + " · догоните с топором");
        }
        // The cell distance is computed once and reused for every captive line, because all
        // captives are shown at the same cell.
        class_243 cell = Capture.CELL;
        // Расстояние до палаты по горизонтали, этаж — по разнице высот.
        double dx = cell.field_1352 - mc.field_1724.method_23317(), dz = cell.field_1350 - mc.field_1724.method_23321();
        double dy = cell.field_1351 - mc.field_1724.method_23318();
        // Only the horizontal distance is shown in metres, and height picks the floor hint.
        // Example: dx 3 and dz 4 give 5 m, and dy 3, past the 2.5 threshold, adds the floor-above
        // suffix.
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        String floor = dy > 2.5 ? " · этажом выше" : dy < -2.5 ? " · этажом ниже" : "";
        for (PsihNet.Captive c : ClientState.captives) {
            if (c.name().equals(me)) continue; // себя в списке не показываем
            out.add(c.name() + " в цепях · палата №67 · " + CaptiveHud.clock(c.ticksLeft()) + " · " + dist + " м" + floor);
        }
        return out;
    }

    /** Есть ли свет здесь и как далеко электрощит, пока питание отключено. */
    private static String generatorLine(class_310 mc) {
        // Returns null, which renderObjective treats as no line, unless power is off outside a
        // dark round, a player exists and a panel position is known.
        if (!ClientState.powerOff || RoundState.darkRound() || mc.field_1724 == null || !ClientState.hasPanel) return null;
        double dx = ClientState.panelX - mc.field_1724.method_23317();
        double dz = ClientState.panelZ - mc.field_1724.method_23321();
        // The panel's stored Y is offset by 1.475 before the floor comparison; the offset does not
        // affect the distance shown.
        double dy = ClientState.panelY - 1.475 - mc.field_1724.method_23318();
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        String floor = dy > 2.5 ? " · этажом выше" : dy < -2.5 ? " · этажом ниже" : "";
        // Lighting is checked at the player's X and Z only.
        boolean dark = ClientState.darkAt(mc.field_1724.method_23317(), mc.field_1724.method_23321());
        String where = dark ? "здесь темно" : "здесь свет есть";
        return where + " · электрощит " + dist + " м" + floor;
    }

    /**
     * Kept between frames so renderCards can ease it toward 1 or 0 instead of snapping.
     */
    private static float sheet; // анимированная доля листа 0..1

    public static void renderOverlay(class_332 g, class_9779 delta) {
        // inGame is a 0..1 fade that scales every layer below.
        float game = ClientState.inGame;
        if (game <= 0.001f || SecurityCam.active()) return;

        int w = g.method_51421(), h = g.method_51443();
        long now = class_156.method_658();
        float near = ClientState.near;
        float threat = ClientState.chase;
        float stun = ClientState.stun;
        // The stronger of proximity and chase drives the pulse rate, from 60 to 150 bpm.
        float tense = Math.max(near, threat);
        // Пульс «сердцебиение»: скачок + эхо, частота растёт с напряжением.
        float bpm = class_3532.method_16439(tense, 60f, 150f);
        // ph is the position within the current beat: milliseconds divided by 60000 and multiplied
        // by bpm counts beats elapsed, and % 1 keeps the fraction, so at 60 bpm one beat spans
        // 1000 ms.
        float ph = (now / 60000f * bpm) % 1f;
        // beat peaks at 1 at phase 0 and decays fast, then an echo of 0.6 peaks at phase 0.22.
        // Example: at ph 0.22 the first term is exp(-3.08), about 0.046, so beat is about 0.65.
        float beat = (float) (Math.exp(-ph * 14f) + 0.6 * Math.exp(-Math.abs(ph - 0.22f) * 18f));

        // Виньетка по всему экрану. Поверх неё при погоне — багровая.
        float dim = game * class_3532.method_16439(near, 0.55f, 0.75f);
        if (ShaderCompat.shaderPackInUse()) dim *= 0.45f; // под шейдерпаком затемняем слабее
        g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
            class_9848.method_61318(dim, 0f, 0f, 0f));
        // Red alpha weights chase above proximity and is then scaled between 55% and 100% by the
        // beat. Example: game 1, near 0, threat 1 and beat 1 give 0.45.
        float chaseRed = game * (near * 0.25f + threat * 0.45f) * (0.55f + 0.45f * beat);
        // Skips the draw when the layer would be nearly invisible.
        if (chaseRed > 0.01f)
            g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
                class_9848.method_61318(chaseRed, 0.55f, 0.02f, 0.04f));
        // Оглушение — синеватая виньетка.
        if (stun > 0.01f)
            g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256,
                class_9848.method_61318(stun * 0.35f, 0.2f, 0.45f, 0.9f));

        // Зернистость плёнки, в погоне чуть сильнее.
        float grain = game * (0.045f + threat * 0.025f);
        // Random offsets of up to 128 px each frame shift the tile grid so the grain flickers; the
        // loops start at the negative offset so the tiles still cover the top-left corner.
        int ox = (int) (Math.random() * 128), oy = (int) (Math.random() * 128);
        int tile = class_9848.method_61318(grain, 1f, 1f, 1f);
        for (int y = -oy; y < h; y += 128)
            for (int x = -ox; x < w; x += 128)
                g.method_25291(class_10799.field_56883, GRAIN, x, y, 0f, 0f, 128, 128, 128, 128, tile);

        // Drawn after the tint layers, so it sits on top of them.
        HidingOverlay.render(g);
    }

    public static void renderHud(class_332 g, class_9779 delta) {
        var mc = class_310.method_1551();
        // Bails out when the round is inactive, the camera view is showing, or the options flag
        // field_1842 is set.
        if (!ClientState.active() || mc.field_1690.field_1842 || SecurityCam.active()) return;

        long now = class_156.method_658();
        // Seconds elapsed since RoundState.introAt.
        float sinceIntro = RoundState.since(RoundState.introAt, now);
        // Пока идёт интро, HUD не рисуем; задание проявляется за 0.4 с до его конца.
        if (sinceIntro < RoundOverlay.INTRO_SECONDS - 0.4f) return;

        // Истёкшие тосты убираем до отрисовки.
        ClientState.toasts.removeIf(t -> now - t.createdAt() > TOAST_MS);

        // The fade-in spans 0.6 s, from sinceIntro 4.8 to 5.4.
        float in = PsihUi.easeOut((sinceIntro - RoundOverlay.INTRO_SECONDS + 0.4f) / 0.6f);
        // The in value starts at 0 when the 0.4 s threshold is reached, and only the objective
        // block uses it.
        int y0 = renderObjective(g, mc, sinceIntro, in);

        // Под заданием — плашка угрозы.
        y0 = renderBanner(g, y0);

        // Leaves a 4 px gap below the banner or the objective block.
        renderCards(g, mc, now, y0 + 4);
    }

    /** Центр сверху: текущее задание и строки-подсказки под ним. Возвращает y под последней строкой. */
    private static int renderObjective(class_332 g, class_310 mc, float sinceIntro, float in) {
        // Every line is centred on half the screen width and spaced 11 px apart; the two objective
        // lines together take 24 px.
        int cx = g.method_51421() / 2;
        int y0 = 8;
        PsihUi.drawCentered(g, PsihUi.text("Текущее задание:"), cx, y0, PsihUi.alpha(PsihUi.GOLD, in));
        PsihUi.drawCentered(g, PsihUi.text(objective(ClientState.game).toUpperCase()), cx, y0 + 11, PsihUi.alpha(PsihUi.TEXT, in));
        y0 += 24;
        // Где электрощит, пока нет света.
        String gen = generatorLine(mc);
        if (gen != null) {
            PsihUi.drawCentered(g, PsihUi.text(gen), cx, y0, PsihUi.alpha(PsihUi.MUTED, in));
            y0 += 11;
        }
        // Пленники в палате №67 и тот, кого несёт маньяк.
        for (String cl : captiveLines(mc)) {
            PsihUi.drawCentered(g, PsihUi.text(cl), cx, y0, PsihUi.alpha(PsihUi.DANGER, in));
            y0 += 11;
        }
        // Delirium supplies its own lines, which are drawn in the warning colour.
        for (String f : Delirium.fallenLines(mc)) {
            PsihUi.drawCentered(g, PsihUi.text(f), cx, y0, PsihUi.alpha(PsihUi.WARN, in));
            y0 += 11;
        }
        // Громкая связь: чей голос сейчас звучит, если это не мы сами.
        if (ClientState.postTalking && mc.field_1724 != null && !ClientState.postGuard.equals(mc.field_1724.method_7334().name())) {
            PsihUi.drawCentered(g, PsihUi.text("громкая связь · " + ClientState.postGuard), cx, y0, PsihUi.alpha(PsihUi.GOLD, in));
            y0 += 11;
        }
        // Подсказка про Tab гаснет через 10 с после интро.
        float hint = in * (1 - class_3532.method_15363((sinceIntro - RoundOverlay.INTRO_SECONDS - 10f) / 1.5f, 0f, 1f));
        // hint is in times (1 - t), where t clamps (sinceIntro - INTRO_SECONDS - 10) / 1.5 to
        // 0..1, so the hint stays fully shown until 10 s after the intro and is gone at 11.5 s.
        if (hint > 0.02f) {
            PsihUi.drawCentered(g, PsihUi.text("Tab — что уже найдено"), cx, y0, PsihUi.alpha(PsihUi.MUTED, hint));
            y0 += 11;
        }
        // The returned y is where renderBanner continues.
        return y0;
    }

    // ── лист статуса: ключи + сбор (Tab) ──────────────────────────────────────

    static void panel(class_332 g, int x, int y, int w, int h) {
        // Delegates to PsihUi.panel with the same bounds.
        PsihUi.panel(g, x, y, w, h);
    }

    // ── уведомления: одна карточка за раз ─────────────────────────────────────

    /** Мигающая плашка угрозы: погоня или оглушённый маньяк. */
    private static int renderBanner(class_332 g, int y) {
        String text; int col;
        // Only threat values 2 and 3 get a banner; any other value returns y unchanged, so no
        // space is reserved.
        if (ClientState.threat == 2) { text = "ПОГОНЯ"; col = PsihUi.DANGER; }
        else if (ClientState.threat == 3) { text = "МАНЬЯК ОГЛУШЁН — БЕГИ"; col = PsihUi.STUN; }
        else return y;
        // Alpha swings between 0.3 and 1 as the wave of time over 140 ms oscillates.
        float p = 0.65f + 0.35f * class_3532.method_15374(class_156.method_658() / 140f);
        PsihUi.drawCentered(g, PsihUi.text(text), g.method_51421() / 2, y + 2, PsihUi.alpha(col, p));
        // The banner takes 14 px of height.
        return y + 14;
    }

    /** Пока держат Tab — лист статуса, иначе последний тост. */
    private static void renderCards(class_332 g, class_310 mc, long now, int y0) {
        // Hold, а не toggle: лист виден, пока клавиша зажата, и плавно подъезжает к цели.
        boolean held = mc.field_1690.field_1907.method_1434();
        // renderHud runs this every frame, and each call steps sheet toward 1 while Tab is held
        // and toward 0 otherwise, by at most 0.25 or 0.12, so opening is faster than closing.
        sheet = class_3532.method_15348(sheet, held ? 1f : 0f, held ? 0.25f : 0.12f);
        // While the sheet is even slightly visible, it replaces the toast; only the newest toast
        // is ever shown.
        if (sheet > 0.02f) renderSheet(g, mc, sheet, y0);
        else if (!ClientState.toasts.isEmpty()) renderNews(g, ClientState.toasts.getLast(), now, y0);
    }

    /** Тост по центру под заданием: заголовок, текст и иконка. */
    private static void renderNews(class_332 g, ClientState.Toast t, long now, int y0) {
        long age = now - t.createdAt();
        // Alpha is the lower of an ease-in over the first 250 ms and a fade-out from 3600 to 4200
        // ms. Example: at 3900 ms the fade-out term is 1 - 0.5 = 0.5.
        float a = Math.min(PsihUi.easeOut(age / 250f), 1f - class_3532.method_15363((age - 3600L) / 600f, 0f, 1f));
        if (a <= 0.02f) return;
        var tf = PsihUi.text(t.title()); var txt = PsihUi.text(t.text());
        // The width reserves 34 px for the icon column, fits the wider of title and text, and adds
        // a 12 px right margin.
        int w = 34 + Math.max(PsihUi.width(tf), PsihUi.width(txt)) + 12, h = 34;
        // While fading, the card sits up to 4 px higher.
        int x = g.method_51421() / 2 - w / 2, y = y0 - Math.round((1f - a) * 4);
        PsihUi.card(g, x, y, w, h, a);
        PsihUi.draw(g, tf, x + 34, y + 7, PsihUi.alpha(PsihUi.GOLD, a));
        PsihUi.draw(g, txt, x + 34, y + 19, PsihUi.alpha(PsihUi.MUTED, a));
        // The icon appears only once the card is more than 60% opaque.
        if (a > 0.6f) g.method_51427(t.icon(), x + 10, y + 9);
    }

    /** Лист игрока по Tab (hold): ключи, вещи для побега и напарник.
     *  @param a анимационная доля видимости 0..1. */
    private static void renderSheet(class_332 g, class_310 mc, float a, int y0) {
        PsihNet.GameState gs = ClientState.game;
        boolean hasPartner = !gs.partner().isEmpty();
        // The key count is capped at the number of known key names.
        int nKeys = Math.min(ClientState.keyTotal, Items.KEY_NAMES.size());
        int nGoals = 6;
        // The width fits the longer icon row at 18 px per slot plus 10 px margins. Example: 8 keys
        // give 164 px, while fewer than 6 keys fall back to 6 slots and 128 px.
        int w = Math.max(nKeys, nGoals) * 18 + 20;
        // The height is 83 px, or 101 px with a partner row.
        int h = 75 + (hasPartner ? 18 : 0) + 8;
        int cx = g.method_51421() / 2;
        int x0 = cx - w / 2, y0c = y0 - Math.round((1f - a) * 4);

        PsihUi.card(g, x0, y0c, w, h, a);
        // Key icons sit 21 px below the card top, and the ingredient row sits two 18 px rows
        // lower, which leaves room for its heading at ty - 11.
        int ky = y0c + 21, ty = ky + 18 + 18;
        PsihUi.draw(g, PsihUi.text("Ключи"), x0 + 10, y0c + 10, PsihUi.alpha(PsihUi.GOLD, a));
        PsihUi.drawRight(g, PsihUi.text(Integer.bitCount(gs.keys()) + "/" + nKeys), x0 + w - 10, y0c + 10, PsihUi.alpha(PsihUi.TEXT, a));
        PsihUi.draw(g, PsihUi.text("Для побега"), x0 + 10, ty - 11, PsihUi.alpha(PsihUi.GOLD, a));
        PsihUi.drawRight(g, PsihUi.text(Integer.bitCount(gs.ingredients()) + "/6"), x0 + w - 10, ty - 11, PsihUi.alpha(PsihUi.TEXT, a));
        if (hasPartner) {
            int py = ty + 18 + 7;
            // The partner name is trimmed to leave 50 px for the hearts.
            PsihUi.draw(g, PsihUi.text(mc.field_1772.method_27523(gs.partner(), w - 50)), x0 + 10, py, PsihUi.alpha(PsihUi.MUTED, a));
            // сердца справа: контейнер, поверх — полное или половина
            for (int i = 0; i < 3; i++) {
                // The three hearts are right-aligned 8 px apart, and heart i covers health 2i to
                // 2i+2. Example: partnerHealth 3 gives one full heart, one half heart and one
                // empty heart.
                int hx = x0 + w - 10 - (3 - i) * 8 - 1;
                float fill = gs.partnerHealth() - i * 2f;
                g.method_52707(class_10799.field_56883, HEART_EMPTY, hx, py - 1, 9, 9, PsihUi.alpha(-1, a));
                if (fill >= 2) g.method_52707(class_10799.field_56883, HEART, hx, py - 1, 9, 9, PsihUi.alpha(-1, a));
                else if (fill > 0) g.method_52707(class_10799.field_56883, HEART_HALF, hx, py - 1, 9, 9, PsihUi.alpha(-1, a));
            }
        }
        // иконки: показываем когда лист уже не слишком прозрачный
        if (a < 0.6f) return;
        // ключи этой партии
        for (int i = 0; i < nKeys; i++) g.method_51427(Items.key(i), x0 + 10 + i * 18, ky);
        // ингредиенты для побега (6 видов)
        for (int i = 0; i < nGoals; i++) g.method_51427(Items.ingredient(i), x0 + 10 + i * 18, ty);
        // затемнение рисуем поверх предметов
        g.method_71048();
        // ненайденное затемняем, применённое у выхода — метка в углу
        for (int i = 0; i < nKeys; i++) if ((gs.keys() & 1 << i) == 0) {
            // A clear bit i in the keys mask shades that key's slot.
            int px = x0 + 10 + i * 18; g.method_25294(px, ky, px + 16, ky + 16, -804845303);
        }
        for (int i = 0; i < nGoals; i++) {
            int px = x0 + 10 + i * 18;
            if ((gs.ingredients() & 1 << i) == 0) g.method_25294(px, ty, px + 16, ty + 16, -804845303);
            // Applied ingredients get a 3 by 3 gold mark in the slot's bottom-right corner,
            // whether or not the held bit is set.
            if ((gs.lab() & 1 << i) != 0) g.method_25294(px + 13, ty + 13, px + 16, ty + 16, PsihUi.GOLD);
        }
    }
}
