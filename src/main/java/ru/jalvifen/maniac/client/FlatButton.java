/*
 * A flat widget that runs its action when pressed and repaints its background, accent bar and
 * label every frame from the selected supplier, hover and active state.
 */
package ru.jalvifen.maniac.client;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11907;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

/** Flat dark button with a hover tint and an accent bar when selected. */
@Environment(EnvType.CLIENT)
public final class FlatButton extends class_4264 {
    private final Runnable action;
    private final BooleanSupplier selected;
    private final int accent;

    public FlatButton(int x, int y, int w, int h, String label, int accent, BooleanSupplier selected, Runnable action) {
        super(x, y, w, h, class_2561.method_43470(label));
        this.action = action;
        this.selected = selected;
        this.accent = accent;
    }

    @Override
    public void method_25306(class_11907 e) {
        action.run();
    }

    @Override
    protected void method_75752(class_332 context, int mouseX, int mouseY, float partial) {
        // Selection and hover only show while the button is active, so an inactive button gets no
        // fill and a dimmed label.
        boolean on = selected.getAsBoolean() && this.field_22763;
        boolean hover = method_25367() && this.field_22763;
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        // Zero stands for no fill, so an idle button leaves the screen behind it showing.
        int bg = on ? 0xFF16201D : hover ? 0xFF121A18 : 0;
        if (bg != 0) context.method_25294(x, y, x + w, y + h, bg);
        // A selected button gets a 2-pixel accent bar at its left edge; hover alone gets a 1-pixel
        // grey one.
        if (on) context.method_25294(x, y, x + 2, y + h, accent);
        else if (hover) context.method_25294(x, y, x + 1, y + h, 0xFF26302D);
        class_327 font = class_310.method_1551().field_1772;
        int color = !this.field_22763 ? 0xFF4A5350 : on ? PsihHud.TEXT : hover ? 0xFFC9CEC6 : PsihHud.MUTED;
        // The label passes through PsihUi.ui, sits 10 px in and is centred on an 8-pixel line
        // height: for h = 20 it starts (20 - 8) / 2 = 6 px down.
        context.method_51439(font, PsihUi.ui(method_25369().getString()), x + 10, y + (h - 8) / 2, color, false);
    }

    @Override
    protected void method_47399(class_6382 out) {
        // Narration is left to the widget's default press-button narration.
        method_37021(out);
    }
}
