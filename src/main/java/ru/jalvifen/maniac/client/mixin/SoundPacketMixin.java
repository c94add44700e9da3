/*
 * Filters sound packets at the head of the client packet handler. Packets that are not in the
 * hostile category, or any packet while PsihSounds.replacesVanilla is false, pass through
 * untouched. Maniac events are matched on the path of their own location, and all other sounds on
 * the path of their registry key.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.PsihSounds;

/**
 * While PsihSounds replaces vanilla sounds, filters hostile-category sound
 * packets on the client thread: "maniac.*" events are handed to
 * PsihSounds.serverVoice (and dropped if it plays them itself), block step
 * sounds and the vindicator ambient/celebrate sounds are dropped.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class SoundPacketMixin {

    @Inject(method = "method_11146", at = @At("HEAD"), cancellable = true)
    private void jalvifen$muteVanillaManiac(class_2767 packet, CallbackInfo ci) {
        // These cheap checks come first, so most packets leave the hook before any lookup is made.
        if (packet.method_11888() != class_3419.field_15251 || !PsihSounds.replacesVanilla()) return;

        // Returning here never cancels, so whenever this class_310 check fails the packet goes on
        // to vanilla.
        if (!class_310.method_1551().method_18854()) return;
        // Read through the holder's value, so the test does not depend on the holder having a
        // registry key.
        String eventPath = packet.method_11894().comp_349().comp_3319().method_12832();
        if (eventPath.startsWith("maniac.")) {
            // The position is rebuilt from the packet's three coordinates, and the last two values
            // are passed on unchanged.
            if (PsihSounds.serverVoice(eventPath,
                    new class_243(packet.method_11890(), packet.method_11889(), packet.method_11893()),
                    packet.method_11891(), packet.method_11892())) ci.cancel();
            // A maniac event never reaches the step and vindicator filter below, even when
            // serverVoice declines it.
            return;
        }

        // A holder without a registry key yields no path, matches none of the tests below and is
        // not cancelled.
        String path = packet.method_11894().method_40230()
                .map(k -> k.method_29177().method_12832()).orElse("");
        // For example, "block.stone.step" has both the prefix and the suffix and is dropped, while
        // "block.stone.break" is kept.
        if ((path.startsWith("block.") && path.endsWith(".step"))
                || path.equals("entity.vindicator.ambient")
                || path.equals("entity.vindicator.celebrate")) {
            ci.cancel();
        }
    }
}
