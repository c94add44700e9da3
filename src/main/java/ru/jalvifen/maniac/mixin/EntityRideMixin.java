package ru.jalvifen.maniac.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.Carry;

/**
 * Places a shoulder-carried passenger at the carrier's shoulder instead of the vanilla
 * passenger position, cancelling the vanilla positioning for that passenger.
 */
@Mixin(class_1297.class)
public abstract class EntityRideMixin {
	@Inject(method = "method_5865(Lnet/minecraft/class_1297;Lnet/minecraft/class_1297$class_4738;)V", at = @At("HEAD"),
			cancellable = true)
	private void psih$onShoulder(class_1297 passenger, class_1297.class_4738 move, CallbackInfo ci) {
		// Only shoulder-carried passengers are moved here; every other passenger falls through to
		// the vanilla positioning.
		if (!Carry.onShoulder(passenger)) return;
		class_243 at = Carry.shoulder((class_1297) (Object) this);
		move.accept(passenger, at.field_1352, at.field_1351, at.field_1350);
		// Cancelling skips the vanilla placement, which would otherwise overwrite the shoulder
		// position just applied.
		ci.cancel();
	}
}
