/*
 * Forces a player method to return false at its head whenever Carry reports that player on a
 * shoulder; for every other player the vanilla method runs unchanged.
 */
package ru.jalvifen.maniac.mixin;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.jalvifen.maniac.Carry;

/**
 * Keeps a shoulder-carried player from dismounting by sneaking.
 */
@Mixin(class_1657.class)
public abstract class PlayerRideMixin {
	@Inject(method = "method_21824", at = @At("HEAD"), cancellable = true)
	private void psih$noShiftOff(CallbackInfoReturnable<Boolean> cir) {
		if (Carry.onShoulder((class_1657) (Object) this)) {
			// Setting the return value also cancels the rest of the method.
			cir.setReturnValue(false);
		}
	}
}
