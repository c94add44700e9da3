/*
 * Draws the bottom round HUD in place of the vanilla hotbar and hides the other vanilla bars while
 * a round is on for a non-spectator player. Each frame, render measures the frame time and moves
 * the shared ClientState noise and awareness values toward their targets. It then draws the
 * hotbar, hearts and held-item name (skipped while hiding), the noise scale, the sanity bar and
 * the eye. Visibility and displayed levels live in static fields between frames, so the fade
 * speeds depend on render being called once per frame.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

import ru.jalvifen.maniac.Flashlight;

/**
 * Нижний HUD во время раунда: хотбар, сердца, название вещи в руке,
 * шкала шума, полоска рассудка и глаз внимания (см. {@link ClientState}).
 */
@Environment(EnvType.CLIENT)
public final class BottomHud {
    /**
     * Holds only static HUD logic and is never instantiated.
     */
    private BottomHud() {
    }

    private static final class_2960 HEART = class_2960.method_60656("hud/heart/full");
    private static final class_2960 HEART_HALF = class_2960.method_60656("hud/heart/half");
    private static final class_2960 HEART_EMPTY = class_2960.method_60656("hud/heart/container");

    /**
     * Translucent black ARGB fill used behind the hotbar and the noise track.
     */
    private static final int STRIP = 0x5C000000;

    /** Глаз внимания: '#' — контур, 'o' — заливка, '.' — пусто. */
    private static final String[] EYE = {
            ".....#####.....",
            "...##ooooo##...",
            ".##ooo###ooo##.",
            "#ooo#######ooo#",
            ".##ooo###ooo##.",
            "...##ooooo##...",
            ".....#####....."
    };

    /** Каждое значение плавно ползёт к цели, а не перескакивает. */
    private static long lastFrame;
    /**
     * Current fade of the noise scale in 0..1; 0.01 or less means it is not drawn.
     */
    private static float noiseShown;
    private static float eyeShown;
    private static float heartsShown;
    private static float sanityShown = 1f;

    /**
     * Copy of the last main-hand stack and the time it changed; they drive the fade of the item
     * name.
     */
    private static net.minecraft.class_1799 lastHeld = net.minecraft.class_1799.field_8037;
    private static long heldChangedAt;
    /**
     * Starts at -1 so the first frame always counts as a change.
     */
    private static int lastSlot = -1;

    static void register() {
        // Under the security camera neither our HUD nor the vanilla hotbar is drawn.
        HudElementRegistry.replaceElement(VanillaHudElements.HOTBAR, original -> (g, d) -> {
            if (SecurityCam.active()) return; // под камерой нижний HUD не рисуем
            if (owns()) render(g, d);
            else original.render(g, d);
        });
        // остальные ванильные элементы прячем на время раунда
        for (net.minecraft.class_2960 id : new net.minecraft.class_2960[]{
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR,
                VanillaHudElements.ARMOR_BAR, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.PLAYER_LIST}) {
            // Each listed vanilla element keeps drawing whenever owns() is false, so outside a
            // round the screen is unchanged.
            HudElementRegistry.replaceElement(id, BottomHud::hideInRound);
        }
    }

    /** Рисует ванильный элемент, только пока нижний HUD не наш. */
    private static net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement hideInRound(
            net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement original) {
        return (g, d) -> {
            if (!owns()) original.render(g, d);
        };
    }

    /**
     * True only while a round is active and a player exists who is not a spectator.
     */
    public static boolean owns() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return ClientState.active() && mc.field_1724 != null && !mc.field_1724.method_7325();
    }

    private static void render(class_332 g, class_9779 delta) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_1657 player = mc.field_1724;
        if (player == null) return;

        // dt is seconds since the last frame, 0.016 on the very first frame and capped at 0.1. A
        // 40 ms gap gives dt 0.04, and a pause of several seconds still gives 0.1, so fades do not
        // jump.
        long ms = net.minecraft.class_156.method_658();
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (ms - lastFrame) / 1000f);
        lastFrame = ms;

        // Must run before the draw calls so that noise and awareness are already updated for this
        // frame.
        smooth(dt);

        int w = g.method_51421();
        int h = g.method_51443();
        int cx = w / 2;
        // Rows are placed upward from the screen bottom: hotbar at h-22, hearts at h-39, noise
        // track at h-29, its word at h-49, item name at h-62.
        int x0 = cx - 91; // левый край ванильной планки в 182 px
        // в укрытии хотбар, сердца и название вещи не рисуем
        boolean hidden = HidingOverlay.hidden;

        if (!hidden) {
            renderHotbar(g, player, x0, h - 22);
            renderHealth(g, player, x0, h - 39, ms, dt);
            renderHeldName(g, player, cx, h - 62, ms);
        }

        renderNoise(g, x0, h - 29, cx, h - 49, ms, hidden, dt);

        // x0 + 181 is the right edge of the 182 px bar, so the sanity cells end flush with it.
        renderSanity(g, x0 + 181, h - 39, ms, dt);

        // The eye sits just above the screen centre.
        renderEye(g, cx, h / 2 - 18, ms, dt);
    }

    private static void smooth(float dt) {
        float n = ClientState.noiseTarget;
        // Rises quickly and falls slowly. At dt 0.04 a rising value covers 0.72 of the gap and a
        // falling one only 0.12.
        ClientState.noise = n > ClientState.noise
                ? class_3532.method_16439(Math.min(1f, dt * 18f), ClientState.noise, n)
                : class_3532.method_16439(Math.min(1f, dt * 3f), ClientState.noise, n);
        // The peak follows noise upward and otherwise sinks by 0.35 per second, leaving a trailing
        // mark.
        ClientState.noisePeak = Math.max(ClientState.noise, ClientState.noisePeak - dt * 0.35f);
        ClientState.awareness = class_3532.method_16439(Math.min(1f, dt * 8f),
                ClientState.awareness, ClientState.awarenessTarget);
    }

    private static void renderHotbar(class_332 g, net.minecraft.class_1657 player, int x0, int y) {
        g.method_25294(x0 + 1, y + 1, x0 + 181, y + 21, STRIP);
        // подложка под слот второй руки, левее основной планки
        net.minecraft.class_1799 off = player.method_6079();
        if (!off.method_7960()) g.method_25294(x0 - 28, y + 1, x0 - 8, y + 21, STRIP);
        // Outline around the selected slot; slot 3 starts at x0 + 61 and is 20 px wide.
        ring(g, x0 + 1 + player.method_31548().method_67532() * 20, y + 1, 20, 0xD8E9ECE6);

        for (int i = 0; i < 9; i++) {
            net.minecraft.class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            int x = x0 + 3 + i * 20;
            // Icons are inset 2 px into each 20 px cell; the last argument is i + 1, and 10 for
            // the off-hand.
            g.method_51423(player, stack, x, y + 3, i + 1);
            g.method_51431(PsihUi.font(), stack, x, y + 3);
            // заряд фонарика поверх слота
            battery(g, stack, x, y + 3);
        }
        // предмет во второй руке
        if (!off.method_7960()) {
            g.method_51423(player, off, x0 - 26, y + 3, 10);
            g.method_51431(PsihUi.font(), off, x0 - 26, y + 3);
            battery(g, off, x0 - 26, y + 3);
        }
    }

    /** Полоска заряда фонарика и значок включённого света. */
    private static void battery(class_332 g, net.minecraft.class_1799 stack, int x, int y) {
        // Non-flashlight stacks get no overlay.
        if (!isFlashlight(stack)) return;
        float c = class_3532.method_15363(ClientState.flashCharge, 0f, 1f);
        // Green above 40% charge, amber above 12.5%, red otherwise.
        int color = c > 0.4f ? 0xFF7BE0A4 : c > 0.125f ? 0xFFF0B43C : 0xFFE0463C;
        // полоска заряда у нижнего края слота
        g.method_25294(x + 2, y + 13, x + 15, y + 15, 0xEB080B0A);
        // Fill width is round(13 * charge), so a charge of 0.5 gives 7 px of the 13 px bar.
        g.method_25294(x + 2, y + 13, x + 2 + Math.round(13f * c), y + 14, color);
        // значок: фонарик включён
        if (ClientState.flashOn) {
            g.method_25294(x + 12, y, x + 16, y + 4, 0xEB080B0A);
            g.method_25294(x + 13, y + 1, x + 15, y + 3, 0xFFBFF0DC);
        }
    }

    static boolean holdsFlashlight(net.minecraft.class_1657 p) {
        return isFlashlight(p.method_6047()) || isFlashlight(p.method_6079());
    }

    static boolean isFlashlight(net.minecraft.class_1799 stack) {
        // A stack counts as a flashlight only if its custom data holds the Flashlight.TAG flag set
        // to true. A stack with no such data does not count.
        net.minecraft.class_9279 data = stack.method_58694(net.minecraft.class_9334.field_49628);
        return data != null && data.method_57461().method_68566(Flashlight.TAG, false);
    }

    /**
     * Draws a 1 px square frame of side s as four edge rectangles without overlapping corners.
     */
    private static void ring(class_332 g, int x, int y, int s, int argb) {
        g.method_25294(x, y, x + s, y + 1, argb);
        g.method_25294(x, y + s - 1, x + s, y + s, argb);
        g.method_25294(x, y + 1, x + 1, y + s - 1, argb);
        g.method_25294(x + s - 1, y + 1, x + s, y + s - 1, argb);
    }

    private static void renderHealth(class_332 g, net.minecraft.class_1657 player,
                                     int x0, int y, long ms, float dt) {
        // сердца видны, только пока игрок ранен
        float hp = player.method_6032();
        // At full health the hearts fade out; they fade in within about 0.17 s of damage and out
        // over about 0.67 s.
        boolean hurt = hp < player.method_6063();
        heartsShown = class_3532.method_15348(heartsShown, hurt ? 1f : 0f,
                dt * (hurt ? 6f : 1.5f));
        if (heartsShown <= 0.01f) return;
        // появляются и пропадают плавно
        int tint = PsihUi.alpha(0xFFFFFFFF, heartsShown);

        // One heart per 2 health, rounded up; max health 20 gives 10 hearts 8 px apart, and at
        // least one heart is drawn.
        int max = class_3532.method_15386(Math.max(1f, player.method_6063()) / 2f);
        boolean low = hp <= 2f;
        for (int i = 0; i < max; i++) {
            int x = x0 + i * 8;
            // при низком здоровье сердца подрагивают
            int hy = y + (low && ((ms / 50L) + i * 7) % 3 == 0 ? 1 : 0);
            g.method_52707(net.minecraft.class_10799.field_56883, HEART_EMPTY, x, hy, 9, 9, tint);
            // Health left for heart i: with hp 7, heart 3 gets 1 and is drawn half, heart 4 gets
            // -1 and shows only the empty container.
            float left = hp - i * 2f;
            if (left >= 2f) g.method_52707(net.minecraft.class_10799.field_56883, HEART, x, hy, 9, 9, tint);
            else if (left > 0f) g.method_52707(net.minecraft.class_10799.field_56883, HEART_HALF, x, hy, 9, 9, tint);
        }
    }

    private static void renderNoise(class_332 g, int x, int y, int cx, int wordY, long ms,
                                    boolean hidden, float dt) {
        float n = ClientState.noise;
        // шкала гаснет в тишине, но в укрытии видна всегда
        boolean show = hidden || n > 0.04f || ClientState.noisePeak > 0.06f;
        noiseShown = class_3532.method_15348(noiseShown, show ? 1f : 0f,
                dt * (show ? 6f : 1.5f));
        if (noiseShown <= 0.01f) return;
        float a = noiseShown;

        int col = noiseColor(n);

        // дорожка
        g.method_25294(x + 1, y + 2, x + 181, y + 4, PsihUi.alpha(STRIP, a));
        // от 0.6 и выше заливка пульсирует
        float throb = n >= 0.6f ? 0.75f + 0.25f * class_3532.method_15374(ms / 90f) : 1f;
        // Fill spans 180 px, so noise 0.5 gives 90 px.
        int fw = Math.round(180f * class_3532.method_15363(n, 0f, 1f));
        if (fw > 0) g.method_25294(x + 1, y + 2, x + 1 + fw, y + 4, PsihUi.alpha(col, a * throb));
        // метка недавнего пика шума
        int peak = Math.round(180f * class_3532.method_15363(ClientState.noisePeak, 0f, 1f));
        // The peak mark is drawn only when it sits more than 1 px past the fill, so it never
        // overlaps the fill's end.
        if (peak > fw + 1) g.method_25294(x + peak, y + 1, x + peak + 1, y + 5,
                PsihUi.alpha(noiseColor(ClientState.noisePeak), a * 0.8f));
        // словесная оценка громкости
        if (n >= 0.05f) {
            // The word appears from 0.05 and switches at 0.3, 0.6 and 0.85, the same bands as the
            // colour.
            String word = n < 0.3f ? "тихо" : n < 0.6f ? "слышно"
                    : n < 0.85f ? "громко" : "очень громко";
            PsihUi.drawCentered(g, PsihUi.text(word), cx, wordY, PsihUi.alpha(col, a));
        }
    }

    static int noiseColor(float n) {
        if (n < 0.3f) return 0xFFBFF0DC;
        // The blend factor is (n - 0.3) / 0.1, so n = 0.35 gives 0.5 of the way from pale to
        // amber.
        if (n < 0.6f) return PsihUi.mix(0xFFBFF0DC, 0xFFF0B43C, (n - 0.3f) / 0.1f);
        return PsihUi.mix(0xFFF0B43C, 0xFFE0463C, (n - 0.6f) / 0.1f);
    }

    /** Цвета полоски рассудка. */
    private static final int SANITY_HIGH = 0xFFA9C4E6;
    private static final int SANITY_LOW = 0xFFA67BE0;
    private static final int SANITY_GONE = 0xFFC94FD6;

    /**
     * Полоска рассудка из десяти ячеек с подписью; цвет, мерцание и дрожание
     * зависят от уровня рассудка.
     */
    private static void renderSanity(class_332 g, int right, int y, long ms, float dt) {
        // Sanity eases toward ClientState.sanity at a rate of 4 per second, so a sudden loss
        // drains over several frames.
        sanityShown = class_3532.method_16439(Math.min(1f, dt * 4f),
                sanityShown, ClientState.sanity);
        float s = class_3532.method_15363(sanityShown, 0f, 1f);

        // Full colour above 0.6, a blend toward the low colour down to 0.3, and a blend toward the
        // last colour below that.
        int col = s > 0.6f ? SANITY_HIGH
                : s > 0.3f ? PsihUi.mix(SANITY_LOW, SANITY_HIGH, (s - 0.3f) / 0.3f)
                : PsihUi.mix(SANITY_GONE, SANITY_LOW, s / 0.3f);
        // ниже 0.3 полоска мерцает
        float a = s < 0.3f ? 0.8f + 0.2f * class_3532.method_15374(ms / 160f) : 1f;

        int cells = 10;
        int cw = 4;
        // Ten 4 px cells with 1 px gaps take 50 px; x is chosen so the last cell's right edge
        // lands on right.
        int total = cells * (cw + 1);
        int x = right - total + 1;
        // Below 0.15 the whole bar and its label drop 1 px during one of every four 60 ms ticks.
        int shakeY = s < 0.15f && (ms / 60L) % 4 == 0 ? 1 : 0;

        net.minecraft.class_2561 label = PsihUi.text("рассудок");
        PsihUi.drawRight(g, label, x - 4, y + 1 + shakeY, PsihUi.alpha(0xFF9AA49F, 0.85f));

        // s = 0.57 gives filled 5.7: cells 0 to 4 are full, cell 5 has part 0.7 and is drawn at
        // 0.35 + 0.65 * 0.7 = 0.805 of the alpha.
        float filled = s * cells;
        boolean falling = ClientState.sanityTrend < 0;
        for (int i = 0; i < cells; i++) {
            int cx = x + i * (cw + 1);
            int cy = y + 2 + shakeY;
            // подложка с рамкой под каждой ячейкой, даже пустой
            g.method_25294(cx - 1, cy - 1, cx + cw + 1, cy + 6, PsihUi.alpha(0x99000000, a));
            float part = class_3532.method_15363(filled - i, 0f, 1f);
            if (part <= 0f) continue;
            // The lead cell is the partly filled one; min keeps it at index 9 when sanity is full
            // and filled equals 10.
            boolean lead = i == Math.min(cells - 1, (int) filled);
            // при падении рассудка мигает только крайняя заполненная ячейка
            float blink = falling && lead && (ms / 250L) % 2 == 0 ? 0.35f : 1f;
            g.method_25294(cx, cy, cx + cw, cy + 5,
                    PsihUi.alpha(col, a * blink * (0.35f + 0.65f * part)));
        }
    }

    private static void renderEye(class_332 g, int cx, int y, long ms, float dt) {
        float aw = ClientState.awareness;
        boolean chased = ClientState.threat == ClientState.THREAT_CHASE;
        // Chase forces the eye on at full level whatever the awareness; otherwise awareness above
        // 0.08 or suspicion shows it.
        boolean show = chased || ClientState.suspicious || aw > 0.08f;
        eyeShown = class_3532.method_15348(eyeShown, show ? 1f : 0f,
                dt * (show ? 5f : 1.2f));
        if (eyeShown <= 0.01f) return;
        float level = chased ? 1f : aw;

        // Grey to amber over levels 0 to 0.5, then amber to red up to 1.
        int color = level < 0.5f
                ? PsihUi.mix(0xFF9AA49F, 0xFFF0B43C, level / 0.5f)
                : PsihUi.mix(0xFFF0B43C, 0xFFE0463C, (level - 0.5f) / 0.5f);

        // пульсирует при подозрении или погоне
        float pulse = ClientState.suspicious || chased
                ? 0.75f + 0.25f * class_3532.method_15374(ms / 110f) : 1f;
        float a = eyeShown * pulse;

        // The pattern is 15 px wide, so cx - 7 centres it.
        int x = cx - 7, cy = y;
        // тень со сдвигом на пиксель
        for (int j = 0; j < EYE.length; j++)
            for (int i = 0; i < EYE[j].length(); i++) {
                char ch = EYE[j].charAt(i);
                if (ch == '.') continue;
                // Shadows are drawn in a first pass so the eye pixels in the second pass cover
                // them.
                g.method_25294(x + i + 1, cy + j + 1, x + i + 2, cy + j + 2, PsihUi.alpha(0xAA000000, a));
            }
        for (int j = 0; j < EYE.length; j++)
            for (int i = 0; i < EYE[j].length(); i++) {
                char ch = EYE[j].charAt(i);
                if (ch == '.') continue;
                // Outline pixels take the level colour and fill pixels a dark colour, both at the
                // faded alpha.
                g.method_25294(x + i, cy + j, x + i + 1, cy + j + 1,
                        ch == '#' ? PsihUi.alpha(color, a) : PsihUi.alpha(0xD20E0C0A, a));
            }

        // A chase shows "!" and mere suspicion shows "?"; chase takes priority.
        if (chased) PsihUi.draw(g, PsihUi.text("!"), cx + 10, cy, PsihUi.alpha(0xFFE0463C, a));
        else if (ClientState.suspicious) PsihUi.draw(g, PsihUi.text("?"), cx + 10, cy, PsihUi.alpha(0xFFF0B43C, a));
    }

    /** Название взятой вещи проявляется над планкой и пропадает. */
    private static void renderHeldName(class_332 g, net.minecraft.class_1657 player, int cx, int y, long ms) {
        int slot = player.method_31548().method_67532();
        net.minecraft.class_1799 held = player.method_6047();
        // A change of slot or of stack contents resets the timer; a copy is stored so the next
        // comparison is against a snapshot rather than the live stack.
        if (slot != lastSlot || !net.minecraft.class_1799.method_31577(held, lastHeld)) {
            lastSlot = slot;
            lastHeld = held.method_7972();
            heldChangedAt = ms;
        }
        // An empty hand leaves the timer updated but draws nothing.
        if (held.method_7960()) return;
        long age = ms - heldChangedAt;
        // Fully visible for 1800 ms, then fades over 500 ms. At age 2050 the alpha is 0.5, which
        // becomes 128 of 255.
        float a = age < 1800 ? 1f : 1f - class_3532.method_15363((age - 1800) / 500f, 0f, 1f);
        if (a <= 0.02f) return;
        PsihUi.drawCentered(g, PsihUi.text(held.method_7964().getString()), cx, y,
                net.minecraft.class_9848.method_61330(Math.round(a * 255), 0xFF9AA49F));
    }
}
