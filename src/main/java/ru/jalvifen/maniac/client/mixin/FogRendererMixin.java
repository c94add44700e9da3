package ru.jalvifen.maniac.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ru.jalvifen.maniac.client.PsihFog;

/** Pulls the world fog in while the asylum fog applies. */
@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
abstract class FogRendererMixin {

    /** Clamps the fog range, sky and clouds included, before the fog buffer is written. */
    @WrapOperation(
            method = "method_3211",
        at = @At(
            value = "INVOKE",
                    target = "Lnet/minecraft/class_758;method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V"
        )
    )
    private void jalvifen$asylumFog(
            class_758 self,
            ByteBuffer buffer, int pos,
            Vector4f fogColor,
            float renderStart, float renderEnd,
            float cameraStart, float cameraEnd,
            float sky, float cloud,
            Operation<Void> original
    ) {
        // apply runs before start and end are read, because it is what sets them.
        if (PsihFog.applies()) {
            PsihFog.apply(fogColor, renderStart, renderEnd);
            renderStart = PsihFog.start;
            renderEnd = PsihFog.end;
            // Sky and clouds keep their own fog ends: clamp them to the new end too.
            sky = Math.min(sky, renderEnd);
            cloud = Math.min(cloud, renderEnd);
        }
        // Always called, so the fog buffer is written whether or not the asylum fog applies.
        original.call(self, buffer, pos, fogColor, renderStart, renderEnd, cameraStart, cameraEnd, sky, cloud);
    }
}
