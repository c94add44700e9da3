package ru.jalvifen.maniac.client.mixin;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.Carry;
import ru.jalvifen.maniac.client.HiddenBodies;
import ru.jalvifen.maniac.client.Outfits;

/** Client-side dressing of avatars: the outfit skin, and the pose of a body carried on a shoulder. */
@Environment(EnvType.CLIENT)
@Mixin(value = class_1007.class, priority = 3000)
public abstract class AvatarRendererMixin {

    /** Height of the hips above the bearer once fully lifted. */
    private static final double HIP_UP = 1.56D;
    /** Sideways offset of the hips once fully lifted. */
    private static final double HIP_SIDE = 0.3D;
    /** Bend at the hips once fully lifted, in degrees. */
    private static final float BOW = 150.0F;
    /** Reach from the hips to the head, swung by the bend. */
    private static final double HIPS = 0.7D;
    /** Game time at which each carried avatar was picked up. */
    private static final Map<class_11890, Long> LIFTED = new WeakHashMap<>();
    /** Ticks the lift onto the shoulder takes. */
    private static final float LIFT_TICKS = 7.0F;

    /** Hides or poses carried bodies, then swaps in the outfit skin. */
    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
    private void psih$outfit(class_11890 avatar, class_10055 state, float partial, CallbackInfo ci) {
        // Hidden bodies are placed first, so the shoulder pose below overrides that position.
        HiddenBodies.place(avatar, state);
        if (Carry.onShoulder(avatar)) {
            slung(avatar, state, partial);
        } else {
            // Off the shoulder: the next pickup lifts from the start again.
            LIFTED.remove(avatar);
        }
        // The outfit skin is applied after the pose, whether or not the body is carried.
        if (avatar instanceof class_742 player) {
            class_8685 skin = Outfits.apply(player.method_5667(), state.field_53520);
            if (skin != null) {
                state.field_53520 = skin;
            }
        }
    }

    /** The first-person arm wears the outfit texture too. */
    @ModifyVariable(method = "method_23205", at = @At("HEAD"), argsOnly = true)
    private class_2960 psih$outfitArm(class_2960 texture) {
        return Outfits.armTexture(texture);
    }

    /** Poses a body carried on a shoulder: lifted over a few ticks, bent at the hips, swaying with
     *  the bearer's walk. */
    private static void slung(class_11890 avatar, class_10055 state, float partial) {
        // The pose follows the bearer's body rotation and walk, not the carried body's own.
        class_1297 bearer = avatar.method_5854();
        // When the bearer is not living, the plain yaw is used and walk and stride stay 0, so
        // there is no sway.
        class_1309 living = bearer instanceof class_1309 l ? l : null;
        float bearerYaw = living != null
                ? class_3532.method_17821(partial, living.field_6220, living.field_6283) : bearer.method_61415(partial);
        long now = avatar.method_73183().method_75260();
        // The first frame records the pickup time, and lift runs from 0 to 1 over 7 ticks. For
        // example, 3.5 ticks gives 0.5.
        float lift = class_3532.method_15363((now - LIFTED.computeIfAbsent(avatar, a -> now) + partial)
                / LIFT_TICKS, 0.0F, 1.0F);
        // For example, 0.5 becomes 1 − 0.125 = 0.875.
        lift = 1.0F - (1.0F - lift) * (1.0F - lift) * (1.0F - lift); // ease-out: fast lift, soft landing
        float walk = living != null ? living.field_42108.method_48572(partial) * 0.6662F : 0.0F;
        // Capped at 1 so a fast walk doesn't exaggerate the sway.
        float stride = living != null ? Math.min(1.0F, living.field_42108.method_48570(partial)) : 0.0F;
        double r = Math.toRadians(bearerYaw);
        double fx = -Math.sin(r), fz = Math.cos(r);  // the bearer's forward
        double lx = Math.cos(r), lz = Math.sin(r);   // the bearer's sideways
        // Bend at the hips, nodding with the bearer's steps.
        float bow = class_3532.method_16439(lift, 25.0F, BOW) + class_3532.method_15362(walk * 2.0F) * 4.0F * stride;
        double b = Math.toRadians(bow);
        // The body bounces with the bearer's steps.
        double bounce = (Math.abs(class_3532.method_15362(walk)) - 0.64D) * 0.07D * stride;
        // Hips rise from 0.7 to 1.56, offset by the reach swung through the bend. At a full 150°
        // bend: 1.56 + 0.7·0.866 ≈ 2.17, with ahead = 0.35.
        double up = class_3532.method_16436(lift, 0.7D, HIP_UP) + bounce - HIPS * Math.cos(b);
        double ahead = HIPS * Math.sin(b);
        // The sideways offset narrows from 0.65 to 0.3 as the body is lifted.
        double side = class_3532.method_16436(lift, 0.6499999999999999D, HIP_SIDE);
        // Uses the bearer's interpolated position, so the body moves smoothly with the bearer
        // between ticks.
        class_243 at = bearer.method_30950(partial);
        state.field_53325 = at.field_1352 + lx * side + fx * ahead;
        state.field_53326 = at.field_1351 + up;
        state.field_53327 = at.field_1350 + lz * side + fz * ahead;
        // Facing away from the bearer, twisting with the walk.
        state.field_53446 = bearerYaw + 180.0F + class_3532.method_15374(walk) * 5.0F * stride;
        state.field_53447 = 0.0F;
        // For example, a 150° bend gives 60.
        state.field_53448 = bow - 90.0F;
        state.field_53458 = true;
        state.field_53403 = 1.0F;
        state.field_53412 = false;
        state.field_53413 = true;
        state.field_53465 = class_4050.field_18076;
        // The limbs swing with the bearer's stride.
        state.field_53450 = (1.0F + class_3532.method_15374(walk)) * 0.5F * stride;
        state.field_53451 = 0.0F;
        state.field_53410 = false;
        state.field_53411 = false;
    }
}
