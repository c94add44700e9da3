package ru.jalvifen.maniac.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.Downed;

/**
 * Forces the lying (swimming) pose on a downed or shoulder-carried player and skips the
 * vanilla pose update for them.
 */
@Mixin(class_1657.class)
public abstract class PlayerPoseMixin {
	@Inject(method = "method_7318", at = @At("HEAD"), cancellable = true)
	private void psih$lieDown(CallbackInfo ci) {
		class_1657 self = (class_1657) (Object) this;
		// Either condition forces the lying pose; all other players keep the vanilla pose update.
		if (!Downed.isDowned(self) && !Carry.onShoulder(self)) {
			return;
		}
		self.method_18380(class_4050.field_18079);
		// Cancelling stops the vanilla update from replacing the forced pose in the same call.
		ci.cancel();
	}
}
