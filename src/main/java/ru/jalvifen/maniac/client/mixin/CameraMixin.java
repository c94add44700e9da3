/*
 * Overrides where the first-person camera sits and faces, after the vanilla camera update has run.
 * The security camera pose is tried first, and the hiding pose only when that returns null. A
 * scare shake, if any, is then added to the rotation, so it shakes whichever view ends up in
 * place.
 */
package ru.jalvifen.maniac.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.jalvifen.maniac.client.HideCam;
import ru.jalvifen.maniac.client.Scares;
import ru.jalvifen.maniac.client.SecurityCam;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void method_19322(class_243 pos);

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void psih$hide(class_1937 world, class_1297 entity, boolean thirdPerson, boolean inverseView, float delta, CallbackInfo ci) {
        // Third-person views keep the vanilla camera: no pose and no shake apply there.
        if (thirdPerson) return;
        class_4184 self = (class_4184) (Object) this;
        // The security camera view takes precedence over the hiding view.
        HideCam.Pose pose = SecurityCam.pose(entity);
        if (pose == null) pose = HideCam.pose(entity, delta, self.method_71156(), self.method_19330(), self.method_19329());
        if (pose != null) {
            method_19325(pose.yaw(), pose.pitch());
            method_19322(pose.pos());
        }
        float[] shake = Scares.shake();
        // The shake reads back the current yaw and pitch, so it adds onto the pose just set or
        // onto the vanilla angles; a null array means no shake this frame.
        if (shake != null) method_19325(self.method_19330() + shake[0], self.method_19329() + shake[1]);
    }
}
