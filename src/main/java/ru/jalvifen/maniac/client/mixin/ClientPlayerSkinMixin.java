/*
 * Replaces the skin a client player returns with the skin of their outfit, looked up by the value
 * of method_5667.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalvifen.maniac.client.Outfits;

/**
 * Swaps a player's skin for the outfit they wear.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_742.class, priority = 3000)
public abstract class ClientPlayerSkinMixin {

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void psih$outfit(CallbackInfoReturnable<class_8685> cir) {
        class_8685 skin = Outfits.apply(((class_742) (Object) this).method_5667(), cir.getReturnValue());
        // A null result from `Outfits.apply` leaves the vanilla skin as the return value, so
        // players without an outfit look as usual.
        if (skin != null) {
            cir.setReturnValue(skin);
        }
    }
}
