package ru.jalvifen.maniac.client;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_156;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_745;

import ru.jalvifen.maniac.Flashlight;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Client side of the maniac's disguise.
 *
 * The server names the maniac's entity and the player whose looks it borrows. The
 * maniac is then drawn as a client-only stand-in that wears the borrowed player's
 * profile and follows the maniac's movement.
 */
@Environment(EnvType.CLIENT)
public final class Disguises {
    /**
     * After this long without a fresh packet, the rendering returns to normal on its own.
     */
    private static final long TIMEOUT_MS = 3_000;

    /**
     * Fixed entity id for the stand-in, kept apart from the maniac's own entity id.
     */
    private static final int PUPPET_ID = -67_900;
    /**
     * -1 means no disguise; every check here treats any negative id as undisguised, the same rule
     * the server uses to lift one.
     */
    private static int entityId = -1;
    private static UUID player;
    private static String name = "";
    private static long refreshedAt;
    /**
     * Built lazily by puppet() and dropped whenever the maniac, the borrowed player or the world
     * changes, so a new one picks up the right profile.
     */
    private static Puppet puppet;
    private static boolean crouching;
    private static byte handMode = PsihNet.DisguiseLook.HAND_AS_THEM;
    /**
     * Created on first use and kept across disguises; reset() does not clear it.
     */
    private static class_1799 flashlight;

    private Disguises() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.Disguise.TYPE, (p, ctx) -> onDisguise(p));
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.DisguiseLook.TYPE, (p, ctx) -> {
            // Look packets for any entity other than the current maniac are ignored.
            if (p.entity() != entityId) return;
            crouching = p.crouching();
            handMode = p.hand();
        });
        ClientPlayNetworking.registerGlobalReceiver(PsihNet.ManiacHush.TYPE,
                (p, ctx) -> PsihSounds.hush(p.ms()));

        ClientTickEvents.END_CLIENT_TICK.register(Disguises::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
    }

    private static void onDisguise(PsihNet.Disguise p) {
        if (p.entity() < 0) {
            // Disguise lifted.
            reset();
            return;
        }
        if (p.entity() != entityId || !p.player().equals(player)) puppet = null;
        entityId = p.entity();
        player = p.player();
        name = p.name();
        // Every packet, a repeat included, pushes the timeout back: a packet at 10000 ms keeps the
        // disguise until just after 13000 ms.
        refreshedAt = class_156.method_658();
    }

    static void reset() {
        entityId = -1;
        player = null;
        name = "";
        puppet = null;
        crouching = false;
        handMode = PsihNet.DisguiseLook.HAND_AS_THEM;
    }

    /** The maniac's entity id, or -1 when undisguised. */
    static int maniac() {
        return entityId;
    }

    /** True when the entity is the local stand-in. */
    static boolean isPuppet(class_1297 e) {
        return e != null && e == puppet;
    }

    // --- stand-in player -----------------------------------------------------

    private static void tick(class_310 mc) {
        if (entityId < 0) return;
        // With no world, or no packet for over TIMEOUT_MS, the disguise ends here without waiting
        // for the server.
        if (mc.field_1687 == null || class_156.method_658() - refreshedAt > TIMEOUT_MS) {
            reset();
            return;
        }

        if (!(mc.field_1687.method_8469(entityId) instanceof class_1632 source)) return;
        Puppet body = puppet(mc.field_1687);
        body.follow(source);
        body.turnBody(source);
        body.method_29242(false);
        body.crouch(crouching);
        // Dressed every tick so the held item, skin layers and main arm follow changes.
        body.dress(mc.field_1687, held(mc.field_1687));
    }

    // 2: empty hand, 1: flashlight, otherwise the borrowed player's own main hand item.
    private static class_1799 held(class_638 level) {
        if (handMode == PsihNet.DisguiseLook.HAND_EMPTY) return class_1799.field_8037;
        if (handMode == PsihNet.DisguiseLook.HAND_LIGHT) {
            if (flashlight == null) flashlight = Flashlight.create();
            return flashlight;
        }
        class_1657 real = level.method_18470(player);
        return real != null && real != puppet ? real.method_6047() : null;
    }

    /**
     * The stand-in to draw in place of the maniac's entity, or null for any other entity.
     */
    public static class_1297 standIn(class_1297 candidate) {
        // Runs for every candidate entity, so the cheap id check comes first.
        if (entityId < 0 || candidate.method_5628() != entityId) return null;
        if (!(candidate instanceof class_1632 source)) return null;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || source.method_73183() != mc.field_1687) return null;
        Puppet body = puppet(mc.field_1687);
        body.follow(source);
        return body;
    }

    private static Puppet puppet(class_638 level) {
        if (puppet == null || puppet.method_73183() != level) {
            puppet = new Puppet(level, new GameProfile(player, name));
            puppet.method_5838(PUPPET_ID);
            puppet.method_5803(true);
            puppet.dress(level, held(level));
        }
        return puppet;
    }

    /**
     * A client-only player entity that wears the borrowed profile and mirrors the
     * maniac's movement. It cannot be hit or pushed.
     */
    @Environment(EnvType.CLIENT)
    static final class Puppet extends class_745 {
        private boolean bodySet;

        Puppet(class_638 level, GameProfile profile) {
            super(level, profile);
            // All skin layers shown until dress() copies the real player's settings.
            field_6011.method_12778(field_62514, (byte) 127);
        }

        /** Tracks the maniac's entity without network and physics. */
        void follow(class_1632 source) {
            method_5814(source.method_23317(), source.method_23318(), source.method_23321());
            // Previous-tick values are copied too, so the drawn position interpolates between
            // ticks the same way as the source's.
            field_6014 = source.field_6014;
            field_6036 = source.field_6036;
            field_5969 = source.field_5969;
            field_6038 = source.field_6038;
            field_5971 = source.field_5971;
            field_5989 = source.field_5989;

            // Yaw follows the source's head; turnBody() turns the body.
            method_36456(source.field_6241);
            field_5982 = source.field_6259;
            method_36457(source.method_36455());
            field_6004 = source.field_6004;

            field_6241 = source.field_6241;
            field_6259 = source.field_6259;

            field_6251 = source.field_6251;
            field_6229 = source.field_6229;
            field_6252 = source.field_6252;
            field_6266 = source.field_6266;
            field_6279 = source.field_6279;

            field_6012 = source.field_6012;
            field_6235 = 0;
            method_24830(source.method_24828());
        }

        /**
         * The body turns slowly toward the walking direction, and never more than
         * 50 degrees away from the head.
         */
        void turnBody(class_1632 source) {
            float head = source.field_6241;
            if (!bodySet) {
                field_6283 = head;
                bodySet = true;
            }
            // Last tick's body angle is saved before turning, so this tick's turn interpolates
            // from it.
            field_6220 = field_6283;

            double dx = source.method_23317() - source.field_6014;
            double dz = source.method_23321() - source.field_5969;
            float want = field_6283;
            // Movement under 0.05 blocks per tick (0.0025 squared) keeps the current body angle.
            if (dx * dx + dz * dz > 0.0025) {
                // Radians to degrees, shifted so that walking toward +z gives 0: atan2(1, 0) is 90
                // degrees, minus 90 is 0.
                want = (float) class_3532.method_15349(dz, dx) * 57.295776F - 90.0F;
                // Walking backwards: when the heading is more than 95 degrees from the head, the
                // body faces opposite to the movement.
                if (Math.abs(class_3532.method_15393(head - want)) > 95.0F) want -= 180.0F;
            }
            if (source.field_6251 > 0.0F) want = head; // while swinging, the body faces where the head looks

            // Closes 30% of the gap per tick: a 100 degree gap turns 30 degrees.
            field_6283 += class_3532.method_15393(want - field_6283) * 0.3F;
            float off = class_3532.method_15393(head - field_6283);
            // An offset of 70 degrees moves the body 20 degrees toward the head, leaving exactly
            // 50.
            if (Math.abs(off) > 50.0F) field_6283 += off - Math.signum(off) * 50.0F;
        }

        /**
         * Sneaking is a pose as well as a flag: the pose decides how the model is drawn.
         */
        void crouch(boolean sneaking) {
            // The flag and pose are set only on a change, not every tick.
            if (method_5715() == sneaking) return;
            method_5660(sneaking);
            method_18380(sneaking ? class_4050.field_18081 : class_4050.field_18076);
        }

        /** Copies the held item, and the borrowed player's skin layers and main arm. */
        void dress(class_638 level, class_1799 held) {
            // Only replaced when the item differs.
            if (held != null && !class_1799.method_7973(held, method_6047())) {
                method_5673(class_1304.field_6173, held.method_7972());
            }

            class_1657 real = level.method_18470(method_5667());
            if (real == null || real == this) return;

            field_6011.method_12778(field_62514,
                    real.method_5841().method_12789(field_62514));
            // Left- and right-handed players are drawn mirrored.
            if (method_6068() != real.method_6068()) method_74090(real.method_6068());
        }

        // Neither targetable nor pushable.
        @Override
        public boolean method_5863() {
            return false;
        }

        @Override
        public boolean method_5810() {
            return false;
        }
    }
}
