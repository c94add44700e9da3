/*
 * Adds one PropPick step to the end of the renderer's pick method and passes on its partial tick.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.PropPick;

/**
 * Lets PropPick adjust the pick result once the vanilla pick has finished.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class PickMixin {

    /**
     * At TAIL the vanilla pick has already completed, so PropPick.adjust sees its result and may
     * change it. The hook never cancels.
     */
    @Inject(method = "method_3190", at = @At("TAIL"))
    private void psih$props(float partial, CallbackInfo ci) {
        PropPick.adjust(partial);
    }
}
