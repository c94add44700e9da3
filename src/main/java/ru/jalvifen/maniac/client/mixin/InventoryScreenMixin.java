/*
 * Restyles the player inventory screen while `BottomHud.owns()` is true. After init, each
 * class_344 child is hidden, and the background and label passes are drawn by `InventoryLook`
 * instead of vanilla. When owns() is false, each hook returns at once and vanilla runs unchanged.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10260;
import net.minecraft.class_1661;
import net.minecraft.class_1723;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_344;
import net.minecraft.class_364;
import net.minecraft.class_490;
import net.minecraft.class_507;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.BottomHud;
import ru.jalvifen.maniac.client.InventoryLook;

@Environment(EnvType.CLIENT)
@Mixin(class_490.class)
public abstract class InventoryScreenMixin extends class_10260<class_1723> {
    /**
     * Exists only so the class can extend the screen's superclass; the raw cast of the book
     * matches the super constructor's parameter type.
     */
    private InventoryScreenMixin(class_1723 menu, class_507<?> book, class_1661 inventory, class_2561 component) {
        super(menu, (class_507) book, inventory, component);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void psih$hideRecipeBook(CallbackInfo ci) {
        if (!BottomHud.owns()) return;
        // Runs at the tail of init, after the children are added. owns() is read only here, so a
        // change later leaves the buttons as they were until the screen inits again.
        for (class_364 child : method_25396()) {
            if (child instanceof class_344 b) {
                b.field_22764 = false;
            }
        }
    }

    @Inject(method = "method_2389", at = @At("HEAD"), cancellable = true)
    private void psih$background(class_332 graphics, float delta, int mouseX, int mouseY, CallbackInfo ci) {
        if (!BottomHud.owns()) return;
        // Cancelling at the head means none of the vanilla background is drawn.
        InventoryLook.background(graphics, field_2797, field_2776, field_2800, field_2792, field_2779, mouseX, mouseY);
        ci.cancel();
    }

    @Inject(method = "method_2388", at = @At("HEAD"), cancellable = true)
    private void psih$labels(class_332 graphics, int mouseX, int mouseY, CallbackInfo ci) {
        if (!BottomHud.owns()) return;
        // Cancelling at the head means none of the vanilla labels are drawn.
        InventoryLook.labels(graphics, field_2792);
        ci.cancel();
    }
}
