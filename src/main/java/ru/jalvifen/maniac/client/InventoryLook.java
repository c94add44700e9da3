/*
 * Draws the survivor's inventory screen in layers: a panel, a dark backdrop with its edge line, a
 * plate under every slot, the player's model inside the backdrop, and then a task card to the left
 * of the panel. The card reads the collected-item bit masks from ClientState.game and turns each
 * into a checklist row through task, which returns the y of the next row. Its controls section
 * follows from the CONTROLS table.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1723;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The survivor's inventory screen, drawn fully by us: a steel panel, the paper-doll model of the
 * survivor, the slots, and a task card by the side with the escape checklist and the controls.
 */
@Environment(EnvType.CLIENT)
public final class InventoryLook {

    private InventoryLook() {}

    public static void background(class_332 context, class_1723 menu, int left, int top, int w, int h, int mouseX, int mouseY) {
        PsihUi.panel(context, left, top, w, h);

        // Dark backdrop behind the paper-doll, with a line along its bottom edge.
        context.method_25294(left + 25, top + 7, left + 77, top + 78, 0xE6060808);
        context.method_25294(left + 25, top + 78, left + 77, top + 79, 0xC83C4844);

        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            // Only indices 0 to 5, which are the first six slots, get the faint 0.45 alpha plate.
            // Every later slot gets a full plate.
            boolean craft = i <= 5; // the first slots only get a faint plate
            PsihUi.slot(context, left + slot.field_7873 - 1, top + slot.field_7872 - 1, 18, craft ? 0.45f : 1f);
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // The model's box, 26 to 75 by 8 to 78, sits inside the backdrop. It is skipped while
            // there is no player, so this line never reaches a null.
            class_490.method_2486(context, left + 26, top + 8, left + 75, top + 78, 30, 0.0625F, mouseX, mouseY, mc.field_1724);
        }

        // The card is 150 wide, so starting it 156 to the left leaves a 6 pixel gap before the
        // panel.
        renderSideCard(context, left - 156, top, h);
    }

    public static void labels(class_332 context, int w) {
        // Nothing for the crafting-2x2 inventory.
    }

    private static final String[][] CONTROLS = {
            {"Shift", "тихий шаг"},
            {"ПКМ", "зажать — спрятаться"},
            {"ПКМ", "фонарик"},
            {"Tab", "все задачи"},
            {"H", "памятка врача"},
    };

    private static void renderSideCard(class_332 context, int x, int y, int h) {
        int w = 150;
        // The card is dropped entirely when it would start within 4 pixels of the left edge. It is
        // also dropped when its bottom would come within 4 of the height that method_51443
        // returns.
        if (x < 4 || y + h > context.method_51443() - 4) return;
        PsihUi.panel(context, x, y, w, h);

        PsihNet.GameState g = ClientState.game;
        int cx = x + 7, cy = y + 7;
        PsihUi.draw(context, PsihUi.caption("задачи"), cx, cy, PsihUi.MUTED);
        cy += 13;

        // Each set bit is one collected key, so a mask of 0b1011 counts as 3.
        int keys = Integer.bitCount(g.keys());
        int ingr = Integer.bitCount(g.ingredients());
        cy = task(context, cx, cy, w, "Ключи", keys + "/" + ClientState.keyTotal, keys >= ClientState.keyTotal);
        cy = task(context, cx, cy, w, "Вещи для побега", ingr + "/6", ingr == 6);
        int lab = Integer.bitCount(g.lab());
        cy = task(context, cx, cy, w, "Применить у выхода", lab + "/6", lab == 6);
        cy = task(context, cx, cy, w, "Поднять ставню", "", g.serum());
        cy = task(context, cx, cy, w, "Выбраться наружу", "", false);

        cy += 4;
        context.method_25294(cx, cy, x + w - 7, cy + 1, PsihUi.LINE);
        cy += 5;
        PsihUi.draw(context, PsihUi.caption("управление"), cx, cy, PsihUi.MUTED);
        cy += 12;
        // Every entry but the last in a row is a keycap. keycap returns its width, and 2 is added
        // as a gap; the last entry is the description, drawn 3 past the final cap.
        for (String[] control : CONTROLS) {
            int kx = cx;
            for (int i = 0; i < control.length - 1; i++) {
                kx += PsihUi.keycap(context, kx, cy, control[i], 1f) + 2;
            }
            PsihUi.draw(context, PsihUi.text(control[control.length - 1]), kx + 3, cy + 2, PsihUi.TEXT);
            cy += 13;
        }
    }

    /**
     * Draws a 7 by 7 box outline from four 1-pixel bars and adds a tick when done. The count is
     * right-aligned 14 in from the card edge, and an empty count draws nothing. Rows are 12 apart.
     */
    private static int task(class_332 context, int x, int y, int w, String name, String count, boolean done) {
        int box = done ? PsihUi.LAMP : PsihUi.MUTED;
        context.method_25294(x, y + 1, x + 7, y + 2, box);
        context.method_25294(x, y + 7, x + 7, y + 8, box);
        context.method_25294(x, y + 2, x + 1, y + 7, box);
        context.method_25294(x + 6, y + 2, x + 7, y + 7, box);
        if (done) {
            context.method_25294(x + 2, y + 4, x + 3, y + 6, PsihUi.LAMP);
            context.method_25294(x + 3, y + 5, x + 4, y + 6, PsihUi.LAMP);
            context.method_25294(x + 4, y + 3, x + 5, y + 5, PsihUi.LAMP);
            context.method_25294(x + 5, y + 2, x + 6, y + 3, PsihUi.LAMP);
        }
        PsihUi.draw(context, PsihUi.text(name), x + 11, y, done ? PsihUi.MUTED : PsihUi.TEXT);
        if (!count.isEmpty()) PsihUi.drawRight(context, PsihUi.text(count), x + w - 14, y, PsihUi.MUTED);
        return y + 12;
    }
}
