package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector4f;

/**
 * Client-side fog during a round: distances and colour blended from the
 * current threat state over vanilla's values.
 */
@Environment(EnvType.CLIENT)
public final class PsihFog {
    // Fog colours for the quiet, chase and stun states.
    private static final float[] QUIET = {0.030f, 0.045f, 0.043f};
    /**
     * These are RGB components in the 0..1 range.
     */
    private static final float[] CHASE = {0.135f, 0.012f, 0.016f};
    private static final float[] STUN = {0.035f, 0.060f, 0.110f};

    // Fog distances computed by apply().
    public static float start, end;

    /**
     * This class only has static members and is never instantiated.
     */
    private PsihFog() {}

    /** Only while in game and the camera isn't submerged. */
    public static boolean applies() {
        // An inGame value at or below 0.001 counts as out of game, so vanilla fog is left alone.
        if (ClientState.inGame <= 0.001f) return false;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return mc.field_1773.method_19418().method_19334() == net.minecraft.class_5636.field_27888;
    }

    /**
     * @param color        the colour vanilla computed for this frame, mutated in place
     * @param vanillaStart vanilla's fog start
     * @param vanillaEnd   vanilla's fog end
     */
    public static void apply(Vector4f color, float vanillaStart, float vanillaEnd) {
        // The threat values are read once so that distances and colour use the same frame's state.
        float inGame = ClientState.inGame;
        float near = ClientState.near;
        float chase = ClientState.chase;
        float stun = ClientState.stun;

        // Each state pulls the distances toward its own; later lerps win.
        float start = 3.5f, end = 22f;                           // quiet
        // For example, near 1 gives a start of 2, and chase 0.5 then gives 1.25.
        start = net.minecraft.class_3532.method_16439(near, start, 2f);
        end = net.minecraft.class_3532.method_16439(near, end, 15f);
        start = net.minecraft.class_3532.method_16439(ClientState.dark, start, 1f);
        end = net.minecraft.class_3532.method_16439(ClientState.dark, end, 11f);
        // The beam counts only in darkness. With dark at 1 and beam at 1, the start moves from 1
        // back out to 4.
        start = net.minecraft.class_3532.method_16439(ClientState.beam * ClientState.dark, start, 4f);
        end = net.minecraft.class_3532.method_16439(ClientState.beam * ClientState.dark, end, 17f);
        start = net.minecraft.class_3532.method_16439(chase, start, 0.5f);
        end = net.minecraft.class_3532.method_16439(chase, end, 11f);
        // Stun is applied last, so at full strength it overrides chase.
        start = net.minecraft.class_3532.method_16439(stun, start, 4f);
        end = net.minecraft.class_3532.method_16439(stun, end, 20f);

        // Delirium blindness pulls the fog right in.
        float blind = Delirium.blind();
        // Blindness comes after all the states, so at 1 it wins over every one of them.
        start = net.minecraft.class_3532.method_16439(blind, start, 0.3f);
        end = net.minecraft.class_3532.method_16439(blind, end, 4.5f);

        // inGame fades between vanilla and round fog. With inGame 0.5, a vanilla end of 96 and a
        // round end of 22 give 59.
        PsihFog.start = net.minecraft.class_3532.method_16439(inGame, vanillaStart, start);
        PsihFog.end = net.minecraft.class_3532.method_16439(inGame, vanillaEnd, end);

        float cr = QUIET[0], cg = QUIET[1], cb = QUIET[2];
        cr = net.minecraft.class_3532.method_16439(chase, cr, CHASE[0]);
        cg = net.minecraft.class_3532.method_16439(chase, cg, CHASE[1]);
        cb = net.minecraft.class_3532.method_16439(chase, cb, CHASE[2]);
        cr = net.minecraft.class_3532.method_16439(stun, cr, STUN[0]);
        cg = net.minecraft.class_3532.method_16439(stun, cg, STUN[1]);
        cb = net.minecraft.class_3532.method_16439(stun, cb, STUN[2]);
        // Blindness darkens the fog toward black.
        cr *= 1f - blind; cg *= 1f - blind; cb *= 1f - blind;
        // Alpha is kept from vanilla; only RGB is blended.
        color.set(
                net.minecraft.class_3532.method_16439(inGame, color.x(), cr),
                net.minecraft.class_3532.method_16439(inGame, color.y(), cg),
                net.minecraft.class_3532.method_16439(inGame, color.z(), cb),
                color.w());
    }
}
