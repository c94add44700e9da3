/*
 * Shows a client-side guide screen with four tabs of fixed text, plus a six-slot escape checklist
 * on the second tab. Init, background and draw each recompute the same centred 360 by 216 panel
 * origin from the current screen size, so they stay aligned after a resize. The selected tab index
 * is the only mutable state: tab buttons read it to show which one is active and write it on
 * click, and the draw pass picks the heading, the wrapped body and the checklist from it. The
 * checklist reads two per-ingredient bit masks from ClientState.game.
 */
package ru.jalvifen.maniac.client;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import ru.jalvifen.maniac.ExitScene;

/**
 * Guide "notebook" — how to play, escape recipe, manual. Flat panel: a tab rail on the
 * left, the section on the right. The escape-recipe tab renders the six ingredients,
 * marking which were found and which were already applied at the exit.
 */
@Environment(EnvType.CLIENT)
public final class GuideScreen extends class_437 {

    private static final int W = 360;
    private static final int H = 216;
    /**
     * Width of the tab rail; the body column starts 10 px right of it and is W - TAB_W - 22 wide,
     * which is 246 px with the current values.
     */
    private static final int TAB_W = 92;

    /**
     * TABS and BODY are parallel arrays indexed by tab, so they need the same length, but the
     * constructor clamps against TABS.length only.
     */
    private static final String[] TABS = { "Цель", "Побег", "Маньяк", "Защита" };

    private static final String[] BODY = {
        "Ночная смена в корпусе Б. Пациент палаты №67 вырвался, обесточил "
            + "корпус и запер главный выход на цепь. Связи нет.\n\n"
            + "Цель: выбраться наружу. Им управляет компьютер.\n\n"
            + "Ищите ключи — ими открываются запертые кабинеты. "
            + "Записка охранника подскажет, что нужно.\n\n"
            + "Погас свет — зажмите ПКМ на рубильниках электрощита: каждый "
            + "включает своё крыло. Щит заискрил — почините его ремкомплектом.",
        "Выход заперт ставней на цепи. 6 вещей — это инструменты. "
            + "Они спрятаны в ящиках столов, тумбочек и кухонь: зажмите ПКМ "
            + "на ящике, чтобы выдвинуть; в остальных пусто или хлам. "
            + "Возьмите вещь в руку и зажмите ПКМ на её месте у выхода.\n\n"
            + "Щиток даёт ток считывателю и панели. Ставню поднимет мотор, "
            + "если есть свет, под сиреной — маньяк услышит. Выберется хоть один — победа.",
        "— патрулирует больницу;\n"
            + "— слышит бег издалека и шаги рядом;\n"
            + "— видит перед собой;\n"
            + "— перед ударом рычит и замахивается.\n\n"
            + "Его удар — захват: несёт в палату №67. Вырвались — сердце цело, "
            + "приковал — минус сердце, на последнем — смерть.\n\n"
            + "Shift — тише и незаметнее. Сердцебиение — он рядом.",
        "— фонарик: ПКМ — вкл/выкл; заряда хватит на 4–10 минут, смотря "
            + "по сложности; по больнице лежат 6 запасных батареек; свет он заметит;\n"
            + "— топор оглушает маньяка, толчок — на миг;\n"
            + "— план больницы: ваш этаж, врачи, выход, электрощит; ПКМ — крупно;\n"
            + "— зажмите ПКМ на шкафчике, кровати или столе — спрятаться, Shift — вылезти; "
            + "в укрытие влезает один;\n"
            + "— любимые укрытия маньяк разносит топором: услышали, как он тащит топор "
            + "по полу, или шкафчик дёрнулся — уходите;\n"
            + "— в сейв-зоны маньяк не заходит; аптечка возвращает сердце.\n\n"
            + "У врача 3 сердца. Погибнут все — победа маньяка.",
    };

    /**
     * Stays within 0..TABS.length-1, because the constructor clamps it and the only other writes
     * come from button indices.
     */
    private int tab;

    public GuideScreen(int tab) {
        super(class_2561.method_43470("Памятка врача"));
        // Out-of-range requests are clamped rather than rejected: 7 becomes 3 and -2 becomes 0.
        this.tab = Math.max(0, Math.min(TABS.length - 1, tab));
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - W) / 2;
        int y = (field_22790 - H) / 2;
        // Buttons stack 22 px apart starting 32 px below the panel top and are 20 px tall, leaving
        // a 2 px gap; i is copied into a final local so each lambda captures its own index.
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            method_37063(new FlatButton(x + 1, y + 32 + i * 22, TAB_W - 1, 20,
                TABS[i], 0xFF6CFF8F, () -> tab == index, () -> tab = index));
        }
        // Anchored 26 px above the panel bottom; its highlight supplier always returns false, so
        // it never shows as selected.
        method_37063(new FlatButton(x + 1, y + H - 26, TAB_W - 1, 20,
            "Закрыть  Esc", 0xFFE5383B, () -> false, this::method_25419));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        super.method_25394(g, mouseX, mouseY, partial);
        int x = (field_22789 - W) / 2;
        int y = (field_22790 - H) / 2;
        int cx = x + TAB_W + 10;
        int cw = W - TAB_W - 22;
        g.method_51439(field_22793, PsihUi.ui(TABS[tab].toUpperCase()),
            cx, y + 36, 0xFF6CFF8F, false);
        int ty = y + 52;
        // Each wrapped line advances ty by 11 px, so the checklist starts 8 px below the last body
        // line however long the text wraps.
        List<class_5481> lines = field_22793.method_1728(PsihUi.text(BODY[tab]), cw);
        for (class_5481 line : lines) {
            g.method_51430(field_22793, line, cx, ty, 0xFFE8E4D8, false);
            ty += 11;
        }
        // Index 1 is the escape tab, the second entry of TABS.
        if (tab == 1) {
            renderRecipe(g, cx, ty + 8, cw);
        }
    }

    private void renderRecipe(class_332 g, int x, int y, int w) {
        // Bit i of found means ingredient i was picked up; bit i of lab means it was applied at
        // the exit.
        int found = ClientState.game.ingredients();
        int lab = ClientState.game.lab();
        for (int i = 0; i < 6; i++) {
            // Two-column grid: i % 2 picks a half-width column and i / 2 a 20 px row, so i = 3
            // lands in the right column, second row.
            int ix = x + (i % 2) * (w / 2);
            int iy = y + (i / 2) * 20;
            g.method_51427(Items.ingredient(i), ix, iy);
            boolean used = (lab & (1 << i)) != 0;
            boolean got = (found & (1 << i)) != 0;
            // Applied takes precedence over found when both bits are set; with neither bit set,
            // the third colour is used.
            int color = used ? 0xFF6CFF8F : got ? 0xFFE8E4D8 : 0xFF8A948F;
            // Trimmed to half the column less 22 px, matching the 20 px offset at which the text
            // starts after the icon.
            String name = field_22793.method_27523(Items.INGREDIENT_NAMES.get(i), w / 2 - 22);
            g.method_51439(field_22793, PsihUi.ui(name), ix + 20, iy, color, false);
            String where = used ? "✔ применено"
                : "→ " + ExitScene.Step.values()[i].place.toLowerCase(java.util.Locale.ROOT);
            g.method_51439(field_22793,
                PsihUi.ui(field_22793.method_27523(where, w / 2 - 22)), ix + 20, iy + 10,
                used ? 0xFF6CFF8F : 0xFF8A948F, false);
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
        // Plain dim overlay instead of the vanilla blurred background.
        g.method_25294(0, 0, field_22789, field_22790, 0xB0050707);
        int x = (field_22789 - W) / 2;
        int y = (field_22790 - H) / 2;
        // Order matters: each later fill and label paints over the panel drawn here, ending with
        // the 2 px strip at the left of the header.
        PsihHud.panel(g, x, y, W, H);
        g.method_25294(x + 1, y + 1, x + TAB_W, y + H - 1, 0xFF0E1412);
        g.method_25294(x + TAB_W, y + 27, x + TAB_W + 1, y + H - 1, 0xFF26302D);
        g.method_51439(field_22793,
            PsihUi.ui("ПАМЯТКА ВРАЧА"), x + 10, y + 11, 0xFFE8E4D8, false);
        String hint = "H — открыть снова";
        // Right-aligned by subtracting the hint's measured width from the panel's right edge less
        // 10 px.
        g.method_51439(field_22793,
            PsihUi.ui(hint), x + W - 10 - field_22793.method_27525(PsihUi.ui(hint)), y + 11,
            0xFF8A948F, false);
        g.method_25294(x + 1, y + 26, x + W - 1, y + 27, 0xFF26302D);
        g.method_25294(x + 1, y + 1, x + 3, y + 26, 0xFF6CFF8F);
    }

    @Override
    public boolean method_25421() {
        return false; // the game keeps running while the notebook is open
    }
}
