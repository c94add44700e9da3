package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;

import org.qualet.irl.light.shadow.OccluderBatch;
import org.qualet.irl.light.shadow.ShadowRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the shadow occluder of an entity whose (slightly grown) box holds the current light's
 * origin: a light carried by a body would otherwise be blocked by that very body.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "org/qualet/irl/light/shadow/RedactorEntityCasterSource", remap = false)
public abstract class IrlOwnBodyMixin {

    /**
     * require = 0: a missing target method is skipped rather than failing the load.
     */
    @Inject(method = "emitOccluder", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void jalvifen$notOwnLight(Object caster, int clientId, float partialTick,
                                       OccluderBatch batch, CallbackInfo ci) {
        // The box is grown by 0.6 on every side, so a light held just outside the body still
        // counts as its own.
        if (caster instanceof class_1297 entity
                && entity.method_5829().method_1014(0.6).method_1008(
                        ShadowRenderer.currentOriginX(),
                        ShadowRenderer.currentOriginY(),
                        ShadowRenderer.currentOriginZ())) {
            ci.cancel();
        }
    }
}
