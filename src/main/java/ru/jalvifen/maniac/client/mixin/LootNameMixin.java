package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalvifen.maniac.client.Items;

/**
 * Shows the loot name from Items instead of the stack's name, as long as the
 * stack's name component is still the same as in its component map default.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public abstract class LootNameMixin {

    @Inject(method = "method_63693", at = @At("HEAD"), cancellable = true)
    private void psih$lootName(CallbackInfoReturnable<class_2561> cir) {
        class_1799 self = (class_1799) (Object) this;
        class_2561 name = Items.lootName(self);
        // The name components are compared by reference, not with equals, so any replaced name
        // component keeps the vanilla name, even one with equal content. A null from
        // Items.lootName also keeps it.
        if (name != null
                && self.method_58694(class_9334.field_50239) == self.method_58658()
                        .method_58694(class_9334.field_50239))
            cir.setReturnValue(name);
    }
}
