package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalvifen.maniac.client.Outfits;

/**
 * Lets Outfits replace the skin resolved for a player list entry, keyed by the
 * player's profile id; the vanilla skin stays when Outfits returns null.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_640.class, priority = 3000)
public abstract class PlayerInfoMixin {

    /**
     * Runs at RETURN, so Outfits receives the resolved vanilla skin as input and can build on it.
     * A null result leaves that skin unchanged.
     */
    @Inject(method = "method_52810", at = @At("RETURN"), cancellable = true)
    private void psih$outfit(CallbackInfoReturnable<class_8685> cir) {
        class_8685 skin = Outfits.apply(((class_640) (Object) this).method_2966().id(),
                cir.getReturnValue());
        if (skin != null) cir.setReturnValue(skin);
    }
}
