/*
 * Cancels the first-person hand pass before it draws anything. This happens while the hiding view
 * or the security camera is active, or while the local player rides a shoulder; otherwise the hand
 * renders as normal.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.client.HideCam;
import ru.jalvifen.maniac.client.SecurityCam;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class HandMixin {

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void psih$noHand(float delta, boolean renderHand, Matrix4f view, CallbackInfo ci) {
        // The checks run in order and stop at the first true one, so `Carry` is asked only when
        // neither camera view is active.
        if (HideCam.active() || SecurityCam.active()
                // Carried: there is nothing to hold.
                || Carry.onShoulder(class_310.method_1551().field_1724)) ci.cancel();
    }
}
