/*
 * Decides whether an entity's flashlight is lit, both for item models and for other client code
 * through lit. The local player's lamp follows client state; any other entity is looked up by id
 * in the beams set.
 */
package ru.jalvifen.maniac.client;

import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10460;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_811;

import org.joml.Vector3f;

/**
 * Item model condition: true while the holder's flashlight is lit.
 */
@Environment(EnvType.CLIENT)
public record FlashlightOn() implements class_10460 {
    public static final MapCodec<FlashlightOn> MAP_CODEC = MapCodec.unit(new FlashlightOn());

    /** Ids of remote entities whose flashlight is on. */
    static Set<Integer> beams = Set.of();

    public static final Vector3f BEAM_COLOR = new Vector3f(1.0F, 0.93F, 0.78F);
    public static final Vector3f WHITE = new Vector3f(1.0F, 1.0F, 1.0F);

    /**
     * Null players are rejected before the stack is checked; otherwise the stack must be a
     * flashlight and its holder lit.
     */
    public static boolean heldLit(class_1657 player, class_1799 stack) {
        return player != null && BottomHud.isFlashlight(stack) && lit(player);
    }

    static boolean lit(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        // The local player is lit only when the flashlight is switched on, a flashlight is held,
        // and the scare flicker is not currently turning it off.
        if (entity == mc.field_1724) {
            return ClientState.flashOn && BottomHud.holdsFlashlight(mc.field_1724) && !Scares.flickerOff();
        }
        // A disguised puppet is looked up under Disguises.maniac() instead of its own id, so it
        // shows the maniac's lamp.
        return FlashlightOn.beams.contains(Disguises.isPuppet(entity) ? Disguises.maniac() : entity.method_5628());
    }

    @Override
    public boolean method_65638(class_1799 stack, class_638 level, class_1309 owner, int seed, class_811 context) {
        // A stack with no holder is always rendered unlit.
        return owner != null && lit(owner);
    }

    @Override
    public MapCodec<FlashlightOn> method_65637() {
        return MAP_CODEC;
    }
}
