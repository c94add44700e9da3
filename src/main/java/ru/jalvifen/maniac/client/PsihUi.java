/*
 * Shared look for the mod's screens: 0xAARRGGBB palette constants, text factories and draw calls
 * that fetch the client font each time, and primitives (bevel, card, slot, keycap) built only from
 * filled rectangles. Every primitive takes an opacity factor that alpha applies to each color's
 * alpha byte, so a fading widget dims uniformly. Later fills overdraw earlier ones, so the order
 * of calls inside each primitive sets the visible layering.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.Difficulty;

/**
 * Единый вид экранов: палитра и примитивы рисования.
 *
 * Базовый примитив — короб с 3D-фаской (см. {@link #bevel}): тёмная рамка, заливка,
 * свет сверху-слева, тень снизу-справа.
 */
@Environment(EnvType.CLIENT)
public final class PsihUi {

    // ---- палитра ----
    /** Тёмная рамка. */
    public static final int INK = 0xEB080B0A;
    /** Заливка панелей и кнопок. */
    public static final int FILL = 0xD7121816;
    /** Фаска: свет сверху-слева. */
    public static final int HI = 0xFF2E3835;
    /** Фаска: тень снизу-справа. */
    public static final int LO = 0xFF0B0F0E;

    /** Основной текст. */
    public static final int TEXT = 0xFFE9ECE6;
    /** Приглушённый текст. */
    public static final int MUTED = 0xFF9AA49F;
    /** Совсем тусклый текст. */
    public static final int DIM = 0xFF5D6763;

    /**
     * Accent colors; difficulty maps levels onto four of them.
     */
    public static final int LAMP = 0xFFBFF0DC;
    public static final int DANGER = 0xFFE0463C;
    public static final int WARN = 0xFFF0B43C;
    public static final int SAFE = 0xFF7BE0A4;
    public static final int STUN = 0xFF63B9F0;
    public static final int GOLD = 0xFFE3B95F;

    /** Полупрозрачная подложка под карточки. */
    public static final int CARD = 0xB0070909;

    /** Тело всех панелей. */
    public static final int PANEL = FILL;
    /** Приглушённая заливка — тот же цвет, прозрачнее. */
    public static final int PANEL_SOFT = 0xB8121816;
    /** Линия — цвет светлой фаски. */
    public static final int LINE = HI;
    /** Тонкая полупрозрачная линия. */
    public static final int LINE_SOFT = 0x802E3835;

    public static int difficulty(Difficulty.Level level) {
        // An enum switch expression with no default, so adding a Level without a case here will
        // not compile.
        return switch (level) {
            case EASY -> SAFE;
            case NORMAL -> LAMP;
            case HARD -> WARN;
            case HARDCORE -> DANGER;
        };
    }

    private PsihUi() {
    }

    /** Простой текст. */
    public static class_5250 text(String s) {
        return class_2561.method_43470(s);
    }

    /** Заголовок; оформлен как обычный текст. */
    public static class_5250 bold(String s) {
        return class_2561.method_43470(s);
    }

    /** Надпись-категория заглавными буквами. */
    public static class_5250 caption(String s) {
        return class_2561.method_43470(s.toUpperCase());
    }

    /** Интерфейсный текст. */
    public static class_5250 ui(String s) {
        return class_2561.method_43470(s);
    }

    public static class_327 font() {
        return class_310.method_1551().field_1772;
    }

    public static int width(class_2561 c) {
        return font().method_27525(c);
    }

    /** Текст от левого края x, с тенью. */
    public static void draw(class_332 g, class_2561 c, int x, int y, int color) {
        g.method_51439(font(), c, x, y, color, true);
    }

    public static void drawRight(class_332 g, class_2561 c, int right, int y, int color) {
        g.method_51439(font(), c, right - width(c), y, color, true);
    }

    /** cx — центр надписи. */
    public static void drawCentered(class_332 g, class_2561 c, int cx, int y, int color) {
        // Integer halving: an odd width puts the text half a pixel left of cx.
        g.method_51439(font(), c, cx - width(c) / 2, y, color, true);
    }

    /** Короб с 3D-фаской; a — общая прозрачность. */
    public static void bevel(class_332 g, int x, int y, int w, int h, int fill, float a) {
        // The ink outline skips the four corner pixels, giving rounded corners. The fill,
        // highlight and shadow are then inset on top. With w=10, the highlight covers x+2..x+8.
        g.method_25294(x + 1, y, x + w - 1, y + h, PsihUi.alpha(INK, a));
        g.method_25294(x, y + 1, x + 1, y + h - 1, PsihUi.alpha(INK, a));
        g.method_25294(x + w - 1, y + 1, x + w, y + h - 1, PsihUi.alpha(INK, a));
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, PsihUi.alpha(fill, a));
        g.method_25294(x + 2, y + 1, x + w - 2, y + 2, PsihUi.alpha(HI, a));
        g.method_25294(x + 1, y + 2, x + 2, y + h - 2, PsihUi.alpha(HI, a));
        g.method_25294(x + 2, y + h - 2, x + w - 2, y + h - 1, PsihUi.alpha(LO, a));
        g.method_25294(x + w - 2, y + 2, x + w - 1, y + h - 2, PsihUi.alpha(LO, a));
    }

    /** Подложка со срезанными углами. */
    public static void card(class_332 g, int x, int y, int w, int h, float a) {
        int c = PsihUi.alpha(CARD, a);
        g.method_25294(x + 1, y, x + w - 1, y + h, c);
        g.method_25294(x, y + 1, x + 1, y + h - 1, c);
        g.method_25294(x + w - 1, y + 1, x + w, y + h - 1, c);
    }

    public static void panel(class_332 g, int x, int y, int w, int h) {
        bevel(g, x, y, w, h, FILL, 1.0F);
    }

    /** Из fill берётся только прозрачность; цвет всегда FILL, border не используется. */
    public static void panel(class_332 g, int x, int y, int w, int h, int fill, int border) {
        // Opacity is fill's alpha over FILL's (0xD7). Fill alpha 0x80 gives about 0.6; 0xFF gives
        // about 1.19, and alpha clamps the result to 255.
        PsihUi.bevel(g, x, y, w, h, FILL, (float) (fill >>> 24) / (FILL >>> 24));
    }

    /** Вдавленная ячейка: тёмная кромка сверху-слева, светлее снизу-справа. */
    public static void slot(class_332 g, int x, int y, int s, float a) {
        // Drawn base first, then dark top-left and light bottom-right edges, so the cell looks
        // sunken.
        g.method_25294(x, y, x + s, y + s, alpha(0xAA0A0D0C, a));
        g.method_25294(x, y, x + s - 1, y + 1, alpha(0xE6040605, a));
        g.method_25294(x, y + 1, x + 1, y + s - 1, alpha(0xE6040605, a));
        g.method_25294(x + 1, y + s - 1, x + s, y + s, alpha(0xC83C4844, a));
        g.method_25294(x + s - 1, y + 1, x + s, y + s - 1, alpha(0xC83C4844, a));
    }

    public static void slot(class_332 g, int x, int y) {
        slot(g, x, y, 18, 1f);
    }

    /** Клавиша с подписью; возвращает её ширину. */
    public static int keycap(class_332 g, int x, int y, String label, float a) {
        class_2561 c = text(label);
        // Label width plus 7: a 4 px left pad and the rest as right pad and edges. keycapWidth
        // must keep the same formula.
        int w = width(c) + 7;
        g.method_25294(x + 1, y, x + w - 1, y + 12, alpha(INK, a));
        g.method_25294(x, y + 1, x + w, y + 11, alpha(INK, a));
        // The 12 px key has a face up to y+9 and a darker band y+9..y+11 beneath it, so it looks
        // raised.
        g.method_25294(x + 1, y + 1, x + w - 1, y + 9, alpha(0xFF2C3532, a));
        g.method_25294(x + 2, y + 1, x + w - 2, y + 2, alpha(0xFF4E5C57, a));
        g.method_25294(x + 1, y + 9, x + w - 1, y + 11, alpha(0xFF161C1A, a));
        g.method_51439(font(), c, x + 4, y + 1, alpha(TEXT, a), false);
        return w;
    }

    public static int keycapWidth(String label) {
        return width(text(label)) + 7;
    }

    public static int alpha(int color, float a) {
        // Scales only the alpha byte, rounds and clamps it to 0..255, and keeps RGB. INK at 0.5:
        // 235*0.5 = 117.5, which rounds to 118.
        return class_9848.method_61330(class_3532.method_15340(Math.round(class_9848.method_61320(color) * a), 0, 255), color);
    }

    public static int mix(int a, int b, float t) {
        // t is clamped to 0..1 before blending, so overshooting animations do not extrapolate.
        return class_9848.method_61319(class_3532.method_15363(t, 0f, 1f), a, b);
    }

    public static float easeOut(float t) {
        // Cubic ease-out: t=0.5 gives 1 - 0.125 = 0.875.
        float u = 1f - class_3532.method_15363(t, 0f, 1f);
        return 1f - u * u * u;
    }
}
