/*
 * Takes over the first-person render of one hand's item when `HeldProps` claims the stack: the
 * prop is drawn with the vanilla arguments and the vanilla item and arm are skipped.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.HeldProps;

/**
 * Props in the hands take over the first-person hand render entirely — see `HeldProps`.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class HeldPropsMixin {

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void psih$heldProp(class_742 player, float delta, float pitch, class_1268 hand,
                               float swingProgress, class_1799 stack, float equipProgress, class_4587 matrices,
                               class_11659 collector, int light,
                               CallbackInfo ci) {
        // When player.method_31550() is true, the prop path is skipped and vanilla draws the item.
        if (!player.method_31550() && HeldProps.handles(stack)) {
            // The flag is true only for class_1268.field_5808, so the other hand passes false.
            // Equip and swing progress are passed in the reverse of their order in the hook's
            // parameters.
            HeldProps.render(player, delta, hand == class_1268.field_5808, stack,
                    equipProgress, swingProgress, matrices, collector, light);
            // The cancel applies to this call only, which draws a single hand; the other hand
            // arrives in its own call.
            ci.cancel();
        }
    }
}
