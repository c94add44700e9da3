/*
 * Hooks the map draw method twice, at its start and at its end, and both hooks receive the same
 * state object. Anything HospitalMapLabels.beforeRender changes in that state is therefore what
 * the vanilla drawing code reads. HospitalMapLabels.render then runs with the same pose,
 * collector, frame flag and light.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10090;
import net.minecraft.class_11659;
import net.minecraft.class_330;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.HospitalMapLabels;

/**
 * Lets HospitalMapLabels prepare the map state before it is drawn and add its
 * labels afterwards.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_330.class)
public abstract class MapRendererMixin {

    /**
     * Neither hook is cancellable, so the vanilla drawing always runs between the two
     * HospitalMapLabels calls.
     */
    @Inject(method = "method_1773", at = @At("HEAD"))
    private void psih$hideNames(class_10090 state, class_4587 pose, class_11659 out,
                                boolean inFrame, int light, CallbackInfo ci) {
        HospitalMapLabels.beforeRender(state);
    }

    /**
     * At TAIL the vanilla map output has already been submitted, so the labels are added after it.
     */
    @Inject(method = "method_1773", at = @At("TAIL"))
    private void psih$labels(class_10090 state, class_4587 pose, class_11659 out,
                             boolean inFrame, int light, CallbackInfo ci) {
        HospitalMapLabels.render(state, pose, out, inFrame, light);
    }
}
