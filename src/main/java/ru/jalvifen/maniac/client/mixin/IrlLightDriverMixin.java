/*
 * Calls `IrlBridge.emit` each time the external light driver's collect returns. `@Pseudo` with
 * require = 0 lets the game load even when that class or method is absent; the hook is then just
 * not applied.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.IrlBridge;

/** Adds our lights once the light driver has collected its own — see `IrlBridge`. */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "org/qualet/irlredactor/light/LightDriver", remap = false)
public abstract class IrlLightDriverMixin {

    @Inject(method = "collect", at = @At("RETURN"), remap = false, require = 0)
    private static void jalvifen$flashlights(CallbackInfo ci) {
        IrlBridge.emit();
    }
}
