package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.client.HideCam;
import ru.jalvifen.maniac.client.SecurityCam;

/**
 * Skips the first-person hand render while HideCam or SecurityCam is active,
 * or while the player is being carried on a shoulder.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class ItemInHandMixin {

    /**
     * Cancelling at HEAD skips the whole hand pass. The check runs on every call, so the hand
     * returns as soon as all three conditions are false.
     */
    @Inject(method = "method_22976", at = @At("HEAD"), cancellable = true)
    private void psih$noHand(float partial, class_4587 pose, class_11659 collector,
                             class_746 player, int light, CallbackInfo ci) {
        if (HideCam.active() || SecurityCam.active() || Carry.onShoulder(player))
            ci.cancel();
    }
}
