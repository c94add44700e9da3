package ru.jalvifen.maniac.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_742;

import ru.jalvifen.maniac.Hiding;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Makes a hidden body visibly stowed: players the server reports as hidden are posed into their
 * spot -- standing in a wardrobe or lying under a bed. Only the locally-rendered state is changed,
 * right before the model is drawn.
 */
@Environment(EnvType.CLIENT)
public final class HiddenBodies {
    private HiddenBodies() {}

    /** The last hidden-spot list from the server, keyed by player. Replaced whole on each update. */
    private static volatile Map<UUID, PsihNet.Hidden> spots = Map.of();

    /** How far a body under a bed sits below the bottom of the bed blocks. */
    private static final double SINK = -0.06;

    /** Called while the player render state is extracted: poses a hidden player into its spot. */
    public static void place(class_11890 avatar, class_10055 state) {
        class_310 mc = class_310.method_1551();
        // The local player is posed from HideCam, not from the server list.
        boolean self = avatar == mc.field_1724;
        PsihNet.Hidden spot = spots.get(avatar.method_5667());
        if (!(avatar instanceof class_742)) return;
        // For the local player spot may be null, so every later use of spot sits behind !self.
        if (self ? !HideCam.active() : spot == null) return;

        // Clear the held-item state before posing the body.
        state.field_53337 = null;
        state.field_61822 = 0.0F;
        state.field_55305.method_65605();
        state.field_55307.method_65605();

        // If the block is not a bed, execution continues: kind 1 skips the wardrobe branch and
        // only the two flags at the end are set.
        if (!self && spot.kind() == Hiding.BED && underBed(mc, spot, state)) return;

        if (!self && spot.kind() == Hiding.LOCKER) {
            // In a wardrobe: stand in the block, nudged toward where it looks, facing that way, still.
            class_2350 d = class_2350.method_10143(spot.look());
            // Moves 0.12 of a block along the look direction's x and z steps; y is untouched.
            class_243 c = class_243.method_24955(spot.block()).method_1031(d.method_10148() * 0.12, 0.0, d.method_10165() * 0.12);
            state.field_53325 = c.field_1352;
            state.field_53326 = c.field_1351;
            state.field_53327 = c.field_1350;
            state.field_53333 = false;
            state.field_53461 = false;
            state.field_53465 = class_4050.field_18076;
            state.field_53410 = false;
            state.field_53412 = false;
            state.field_53403 = 0.0F;
            state.field_53448 = 0.0F;
            state.field_53447 = 0.0F;
            state.field_53446 = d.method_10144();
            state.field_53451 = 0.0F;
            return;
        }
        // Reached by the local player, by any other kind, or by a bed spot with no bed.
        state.field_53333 = true;
        state.field_53461 = true;
    }

    /** Lays the model between the two halves of the bed at the spot -- returns false when the block
     *  there is no bed, so the caller falls back to the default handling. */
    private static boolean underBed(class_310 mc, PsihNet.Hidden pose, class_10055 state) {
        if (mc.field_1687 == null) return false;
        class_2680 bed = mc.field_1687.method_8320(pose.block());
        // Both block properties must be present, otherwise nothing is posed here.
        if (!bed.method_28498(class_2741.field_12483) || !bed.method_28498(class_2741.field_12481)) return false;
        class_2350 facing = bed.method_11654(class_2741.field_12481);
        class_2338 other = bed.method_11654(class_2741.field_12483) == class_2742.field_12560
                ? pose.block().method_10093(facing.method_10153()) : pose.block().method_10093(facing);
        class_2350 look = class_2350.method_10143(pose.look());
        boolean aside = look.method_10166() == facing.method_10166();
        // Looking along the bed's own axis, the head points the look way; otherwise it follows the
        // bed's facing.
        class_2350 head = aside ? look : facing;
        // Looking along the bed it lies straight; looking across, it turns its head toward the look.
        float roll = aside ? 0.0f : (head.method_10170() == look ? 40.0f : -40.0f);
        // Midpoint of the two bed blocks, lowered by SINK. Blocks at (0,64,0) and (0,64,1) give
        // (0, 63.94, 0.5).
        class_243 slot = class_243.method_24955(pose.block()).method_1019(class_243.method_24955(other)).method_1021(0.5).method_1031(0, SINK, 0);
        state.field_53325 = slot.field_1352;
        state.field_53326 = slot.field_1351;
        state.field_53327 = slot.field_1350;
        state.field_53333 = false;
        state.field_53461 = false;
        state.field_53465 = class_4050.field_18079;
        state.field_53410 = false;
        state.field_53412 = true;
        state.field_53403 = 1.0F;
        state.field_53458 = false;
        state.field_53448 = -40.0F;
        state.field_53446 = head.method_10144();
        state.field_53447 = roll;
        state.field_53451 = 0.0F;
        return true;
    }

    /** The server's spot list. Replaced whole on every update, so a body that is no longer hidden
     *  just stops arriving -- no removal packet can be lost. */
    static void onSpots(PsihNet.HiddenSpots list) {
        // If one player appears twice, the later entry wins.
        Map<UUID, PsihNet.Hidden> m = new HashMap<>();
        for (PsihNet.Hidden s : list.list()) m.put(s.player(), s);
        // The volatile field holds a finished, unmodifiable map, so readers see one whole list or
        // the next, never one being built.
        spots = Map.copyOf(m);
    }

    static void reset() {
        spots = Map.of();
    }

    /** Whether another hidden player already sits at this block. */
    static boolean occupied(class_2338 anchor, UUID self) {
        for (PsihNet.Hidden b : spots.values()) {
            // The caller's own entry is skipped, so a player never blocks their own spot.
            if (!b.player().equals(self) && b.block().equals(anchor)) return true;
        }
        return false;
    }

}
