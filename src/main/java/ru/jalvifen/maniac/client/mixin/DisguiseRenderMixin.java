package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalvifen.maniac.client.Disguises;

/** A disguised entity renders as its stand-in. */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class DisguiseRenderMixin {

    @Inject(method = "method_72977", at = @At("HEAD"), cancellable = true)
    private void psih$disguise(class_1297 entity, float partial, CallbackInfoReturnable<class_10017> cir) {
        class_1297 stand = Disguises.standIn(entity);
        if (stand != null) {
            class_898 self = (class_898) (Object) this;
            cir.setReturnValue(self.method_72977(stand, partial));
        }
    }
}
