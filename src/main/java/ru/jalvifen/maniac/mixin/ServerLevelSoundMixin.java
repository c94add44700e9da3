/*
 * Intercepts the start of the level's method that plays a positioned sound for everyone except one
 * entity. When RoutedSounds claims the sound, the position, sound, category, volume, pitch and
 * seed go to RoutedSounds.play and the vanilla method is cancelled, so the sound goes out once,
 * along the routed path only.
 */
package ru.jalvifen.maniac.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.RoutedSounds;

/**
 * Sends the level's positioned sounds inside the board along routes through the building
 * (RoutedSounds) instead of straight to every player in range.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelSoundMixin {
	/**
	 * The full descriptor pins this overload: entity, three coordinates, sound holder, category,
	 * two floats and a seed. The handler's parameters must match it in that order for the
	 * injection to bind.
	 */
	@Inject(method = "method_8465(Lnet/minecraft/class_1297;DDDLnet/minecraft/class_6880;Lnet/minecraft/class_3419;FFJ)V",
			at = @At("HEAD"), cancellable = true)
	private void psih$routed(class_1297 except, double x, double y, double z, class_6880<class_3414> sound,
			class_3419 source, float volume, float pitch, long seed, CallbackInfo ci) {
		class_3218 level = (class_3218) (Object) this;
		// Sounds outside the board, of other categories or outside a round keep the vanilla play.
		if (!RoutedSounds.routes(level, source, x, y, z)) return;
		// Vanilla leaves out only a player who made the sound; so does the routed play.
		RoutedSounds.play(level, except instanceof class_1657 player ? player : null, new class_243(x, y, z),
				sound, source, volume, pitch, seed);
		// Cancelling after play stops the vanilla broadcast from sending the same sound a second
		// time.
		ci.cancel();
	}
}
