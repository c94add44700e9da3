package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;

import ru.jalvifen.maniac.client.FlashlightOn;
import ru.jalvifen.maniac.client.IrlFlashlights;

/**
 * Held-item light: a lit flashlight emits full light (none while IrlFlashlights
 * is active) in the beam colour; block items emit their block's light level.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1792.class)
public abstract class ItemLightMixin {

    public int getLightEmission(class_1657 player, class_1799 stack) {
        // The flashlight check comes first, so a lit flashlight reports only 15 or 0 even if its
        // item also has a block light level.
        if (FlashlightOn.heldLit(player, stack))
            return IrlFlashlights.active() ? 0 : 15;
        // Other block items use their block's default-state light level. Every other item emits 0.
        if ((Object) stack.method_7909() instanceof class_1747 block)
            return block.method_7711().method_9564().method_26213();
        return 0;
    }

    public Vector3f getLightColor(class_1657 player, class_1799 stack) {
        return FlashlightOn.heldLit(player, stack) ? FlashlightOn.BEAM_COLOR : FlashlightOn.WHITE;
    }
}
