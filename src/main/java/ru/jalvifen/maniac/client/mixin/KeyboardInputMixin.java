/*
 * Appends a check with StashHud to the end of the keyboard input's per-tick method. The jump flag
 * of the tick's key state goes in, and when StashHud answers true the key state is replaced and
 * the movement field reset, so the player stands still for that tick.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.StashHud;

/**
 * Hands every keyboard input tick to the stash: a fresh jump press there is a tap (StashTap), and while
 * it reports that the stash holds the player, the keys move nothing.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_743.class)
public abstract class KeyboardInputMixin extends class_744 {

    /**
     * At TAIL the tick has already built its key state from the pressed keys, so the replacement
     * below is the value left at the end of the tick.
     */
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void psih$stashHold(CallbackInfo ci) {
        class_10185 keys = this.field_54155;
        // Called every tick, also while carried or tied, where jump clicks are struggle taps.
        if (!StashHud.holdStill(keys.comp_3163())) return;
        // Held still: no walking, jumping or sprinting. Sneak stays, so the player can still crouch.
        this.field_54155 = new class_10185(false, false, false, false, false, keys.comp_3164(), false);
        // The movement field was already set from the keys earlier in the tick, so it is reset as
        // well; replacing only the keys would leave that motion in place.
        this.field_55868 = class_241.field_1340;
    }
}
