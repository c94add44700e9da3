/*
 * Hooks the head of one sign submit method and gives SignStyles the sign state, pose and
 * collector. The camera argument is not passed on.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10529;
import net.minecraft.class_11659;
import net.minecraft.class_11971;
import net.minecraft.class_12075;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.SignStyles;

/**
 * Lets SignStyles draw a sign itself; vanilla sign rendering is skipped
 * whenever it does.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_10529.class)
public abstract class SignRendererMixin {

    /**
     * The full descriptor ties the injection to the overload taking state, pose, collector and
     * camera, rather than to any other method of that name.
     */
    @Inject(method = "method_65820(Lnet/minecraft/class_11971;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("HEAD"), cancellable = true)
    private void psih$hospitalSign(class_11971 state, class_4587 pose,
                                   class_11659 collector, class_12075 camera,
                                   CallbackInfo ci) {
        // When submit returns true, SignStyles has drawn the sign itself and cancelling skips the
        // vanilla draw. When it returns false, vanilla draws the sign as usual.
        if (SignStyles.submit(state, pose, collector)) ci.cancel();
    }
}
