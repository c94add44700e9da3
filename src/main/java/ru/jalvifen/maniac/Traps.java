package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_8113;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Snap-traps set in doorways. Each trap is a base and two jaws built from item display entities.
 * A caught Doctor is hurt, never below one health, pinned in place, and breaks free by pressing
 * jump enough times.
 */
public final class Traps {
    /**
     * Scoreboard tag put on every display this class spawns; onLoad uses it to find leftovers.
     */
    static final String TAG = "psih_trap";

    /**
     * Identifier of the movement modifier; pin adds and removes it by this one id.
     */
    private static final class_2960 PIN = PsihNet.id("trap_pin");
    /**
     * Jaw hinge angles in degrees, applied as an X rotation after the yaw; SHUT at -90 and OPEN at
     * 0.
     */
    private static final float SHUT = -90f;
    private static final float CLAMPED = -80f;
    private static final float PRIED = -35f;
    private static final float OPEN = 0f;
    /** Minimum ticks between two counted jump presses. */
    private static final int PRESS_GAP = 10;

    /**
     * Order of a trap's life: SETTING until armed, ARMED until someone steps in, SPRUNG while
     * holding a player, SPENT until removed.
     */
    public enum Stage { SETTING, ARMED, SPRUNG, SPENT }

    /**
     * One trap: its cell, the pin point, three display entities and the state of the struggle.
     */
    public static final class Trap {
        final class_2338 cell;
        final class_243 at;
        /** Yaw of the trap, degrees; the second jaw faces the opposite way. */
        final float yaw;
        class_8113.class_8122 base;
        class_8113.class_8122 jawA;
        class_8113.class_8122 jawB;
        Stage stage = Stage.SETTING;
        UUID caught;
        int presses;
        long pressReadyAt;
        long removeAt;
        /** Tick at which a pending jaw re-pose actually runs; 0 = none. */
        long settleAt;
        /** Last seen jump state — presses are counted on the rising edge only. */
        boolean jumpHeld = true;

        Trap(final class_2338 cell, final class_243 at, final float yaw) {
            this.cell = cell;
            this.at = at;
            this.yaw = yaw;
        }

        /** Where a caught player is pinned. */
        public class_243 at() {
            return at;
        }
    }

    private static final List<Trap> traps = new ArrayList<>();
    /** Display entities spawned by this class; tagged ones not listed here are stale leftovers. */
    private static final Set<UUID> owned = new HashSet<>();
    private static List<class_2338> doorways;
    private static int placedThisRound;
    /**
     * Starts far in the past so the cooldown check passes for the first placement of a round.
     */
    private static long lastPlaced = -100_000L;

    private Traps() {
    }

    /** Whether another trap may be placed right now. */
    public static boolean wantsAnother(final ManiacConfig cfg, final long now, final long awakeSince) {
        int armed = 0;
        for (final Trap t : traps) {
            if (t.stage == Stage.ARMED || t.stage == Stage.SETTING) {
                armed++;
            }
        }
        // All four must hold. For example, with trapMaxArmed 2 and one trap ARMED and one SETTING,
        // no more are wanted.
        return armed < cfg.trapMaxArmed
                && placedThisRound < cfg.trapsPerRound
                && now - awakeSince > cfg.trapFirstTicks
                && now - lastPlaced > cfg.trapCooldownTicks;
    }

    /**
     * Doorway cells: standable cells on either side of the lower half of a non-iron door that is
     * neither an escape door nor a locked door, and that are not hiding places. Cached per round.
     */
    public static List<class_2338> doorways(final class_3218 level) {
        // Built once and kept until reset sets it back to null, so door changes within a round are
        // not seen.
        if (doorways != null) return doorways;
        final List<class_2338> out = new ArrayList<>();
        final class_238 bounds = ManiacManager.config().bounds();
        final class_2338.class_2339 pos = new class_2338.class_2339();
        // Bounds are inclusive on every axis; the casts drop the fraction of the minimum corner.
        for (int x = (int) bounds.field_1323; x <= bounds.field_1320; x++)
            for (int z = (int) bounds.field_1321; z <= bounds.field_1324; z++)
                for (int y = (int) bounds.field_1322; y <= bounds.field_1325; y++) {
                    pos.method_10103(x, y, z);
                    final class_2680 state = level.method_8320(pos);
                    // Only the lower half is looked at, so each door adds at most two cells. Iron
                    // doors, escape doors and locked doors are skipped.
                    if (!(state.method_26204() instanceof class_2323)
                            || state.method_11654(class_2323.field_10946) != class_2756.field_12607
                            || state.method_27852(class_2246.field_9973)
                                    || Escape.isDoor(pos) || ManiacManager.isLockedDoor(pos)) continue;
                    final class_2350 facing = state.method_11654(class_2323.field_10938);
                    // Either side of the frame; a side without a standable cell yields nothing.
                    for (final class_2338 side : List.of(pos.method_10093(facing), pos.method_10093(facing.method_10153()))) {
                        if (NavGrid.standable(level, side)
                                && !Hiding.isHidingPlace(level, side)
                                && !Hiding.isHidingPlace(level, side.method_10074())) {
                            out.add(side.method_10062());
                        }
                    }
                }
        doorways = out;
        JalvifenManiac.LOGGER.info("[traps] {} doorway cells", out.size());
        return out;
    }

    /** Another live or half-built trap within {@code r} of {@code c}. */
    public static boolean nearAnother(final class_2338 c, final double r) {
        for (final Trap t : traps) {
            // Squared distance is compared with r squared; a trap exactly r away does not count.
            if (t.stage != Stage.SPENT && t.cell.method_10262(c) < r * r) return true;
        }
        return false;
    }

    /**
     * Spawns the base and jaws of a trap being set; it stays in SETTING until {@link #arm}ed.
     * Returns null if any part could not be created.
     */
    public static Trap begin(final class_3218 level, final class_2338 cell, final float yaw) {
        // Centred in the cell and resting on whatever floor shape the cell holds.
        final Trap t = new Trap(cell, new class_243(cell.method_10263() + 0.5, floorY(level, cell), cell.method_10260() + 0.5), yaw);
        t.base = display(level, t.at, "trap_base");
        // Both jaws sit 0.02 above the base.
        t.jawA = display(level, t.at.method_1031(0, 0.02, 0), "trap_jaw");
        t.jawB = display(level, t.at.method_1031(0, 0.02, 0), "trap_jaw");
        // Any parts that were created are removed again; discard skips null parts.
        if (t.base == null || t.jawA == null || t.jawB == null) {
            discard(t);
            return null;
        }
        t.base.method_48849(pose(yaw, OPEN));
        t.jawA.method_48849(pose(yaw, SHUT));
        // The second jaw is the same pose turned 180 degrees.
        t.jawB.method_48849(pose(yaw + 180f, SHUT));
        traps.add(t);
        ManiacSounds.at(level, t.at, "trap.chain", class_3417.field_24063, 0.8f, 0.9f);
        return t;
    }

    /** Moves the jaws of a trap being set to {@code angle}, with a ratchet sound. */
    public static void force(final class_3218 level, final Trap t, final float angle) {
        jaws(t, angle, 5);
        ManiacSounds.at(level, t.at, "trap.ratchet", class_3417.field_24064, 0.9f,
                0.8f + level.method_8409().method_43057() * 0.2f);
    }

    /** Opens the jaws and arms the trap; counts toward this round's placements. */
    public static void arm(final class_3218 level, final Trap t) {
        jaws(t, OPEN, 3);
        t.stage = Stage.ARMED;
        // Counted on arming, not on begin, so aborted settings use none of the round's quota.
        placedThisRound++;
        lastPlaced = level.method_8503().method_3780();
        ManiacSounds.at(level, t.at, "trap.set", class_3417.field_15131, 0.9f, 0.7f);
        JalvifenManiac.LOGGER.info("[traps] armed at {}", t.cell);
    }

    /** Drops a trap that is still being set; armed or later traps are left alone. */
    public static void abort(final Trap t) {
        // Null-safe. Once a trap is ARMED it can only leave through tick or reset.
        if (t != null && t.stage == Stage.SETTING) {
            discard(t);
            traps.remove(t);
        }
    }

    static void tick(final MinecraftServer server) {
        if (!ManiacManager.gameActive(server)) {
            // Reset runs only when something is left to clear, not on every idle tick.
            if (!traps.isEmpty() || doorways != null || placedThisRound > 0) reset(server);
            return;
        }
        final long now = server.method_3780();
        final ManiacConfig cfg = ManiacManager.config();
        // Walks backwards so removing index i does not skip the next trap.
        for (int i = traps.size() - 1; i >= 0; i--) {
            final Trap t = traps.get(i);
            // Base gone: the victim is freed quietly and the remaining parts are removed.
            if (t.base == null || t.base.method_31481()) {
                release(server, t, true);
                discard(t);
                traps.remove(i);
                continue;
            }
            // The trap's world is taken from its base entity.
            final class_3218 level = (class_3218) t.base.method_73183();
            switch (t.stage) {
                case ARMED -> {
                    for (final class_3222 player : level.method_18456()) {
                        if (!ManiacManager.isDoctor(player) || Hiding.isHidden(player) || caught(player)) continue;
                        final double dx = player.method_23317() - t.at.field_1352;
                        final double dz = player.method_23321() - t.at.field_1350;
                        // 0.2025 is 0.45 squared, so the feet must be within 0.45 blocks
                        // horizontally and 0.6 vertically.
                        if (dx * dx + dz * dz < 0.2025 && Math.abs(player.method_23318() - t.at.field_1351) < 0.6) {
                            spring(level, t, player, cfg);
                            // One trap catches at most one player.
                            break;
                        }
                    }
                }
                case SPRUNG -> {
                    if (t.settleAt > 0 && now >= t.settleAt) {
                        t.settleAt = 0;
                        jaws(t, CLAMPED, 3);
                    }
                    struggle(level, t, cfg, now);
                }
                case SPENT -> {
                    if (t.settleAt > 0 && now >= t.settleAt) {
                        t.settleAt = 0;
                        jaws(t, SHUT, 2);
                        ManiacSounds.at(level, t.at, "trap.snap", class_3417.field_14833, 0.35f, 1.25f);
                    }
                    if (now >= t.removeAt) {
                        discard(t);
                        traps.remove(i);
                    }
                }
                // SETTING traps are driven by force, arm and abort, not here.
                default -> {
                }
            }
        }
    }

    private static void spring(final class_3218 level, final Trap t, final class_3222 player, final ManiacConfig cfg) {
        t.stage = Stage.SPRUNG;
        t.caught = player.method_5667();
        t.presses = 0;
        t.jumpHeld = true; // jumping into the trap must not pre-pay a press
        // No press counts during the first 12 ticks after the snap.
        t.pressReadyAt = level.method_8503().method_3780() + 12;
        jaws(t, CLAMPED, 1);
        ManiacSounds.at(level, t.at, "trap.snap", class_3417.field_14833, 1.6f, 1.3f);
        final float dmg = Math.min(cfg.trapDamage, player.method_6032() - 1f); // hurt, never the kill
        // At one health or less, dmg is not positive and no damage is dealt.
        if (dmg > 0) player.method_64397(level, level.method_48963().method_48830(), dmg);
        pin(player, true);
        // Snaps the player onto the trap centre and keeps height, yaw and pitch.
        player.field_13987.method_14363(t.at.field_1352, player.method_23318(), t.at.field_1350, player.method_36454(), player.method_36455());
        ManiacManager.addNoise(level, t.at, cfg.trapNoise);
        PlayerNoise.bump(player, 1f);
        if (ServerPlayNetworking.canSend(player, PsihNet.Scare.TYPE)) {
            ServerPlayNetworking.send(player, new PsihNet.Scare(PsihNet.Scare.SNAP, (float) t.at.field_1352, (float) t.at.field_1351, (float) t.at.field_1350));
        }
        sync(player, t, cfg);
        JalvifenManiac.LOGGER.info("[traps] {} caught at {}", player.method_5820(), t.cell);
    }

    /** Counts jump-button edges while pinned; {@code cfg.trapPresses} of them free the player. */
    private static void struggle(final class_3218 level, final Trap t, final ManiacConfig cfg, final long now) {
        final class_3222 player = level.method_8503().method_3760().method_14602(t.caught);
        // player is null when the caught player is offline.
        if (player == null || !ManiacManager.isDoctor(player) || player.method_29504()) {
            // Logged out, dead or no longer a Doctor: the jaws are freed.
            release(level.method_8503(), t, false);
            return;
        }
        final double dx = player.method_23317() - t.at.field_1352;
        final double dz = player.method_23321() - t.at.field_1350;
        if (dx * dx + dz * dz > 0.04) { // drift under 0.2 blocks is tolerated
            player.field_13987.method_14363(t.at.field_1352, player.method_23318(), t.at.field_1350, player.method_36454(), player.method_36455());
        }
        // Presses count only on a rising edge. A held jump counts once, and a new edge inside
        // PRESS_GAP is dropped.
        final boolean jump = player.method_63562().comp_3163();
        final boolean fresh = jump && !t.jumpHeld;
        t.jumpHeld = jump;
        if (!fresh || now < t.pressReadyAt) return;
        t.presses++;
        t.pressReadyAt = now + PRESS_GAP;
        ManiacManager.addNoise(level, t.at, 6.0); // the Doctor straining is audible
        // The final press frees the player at once without the strain animation.
        if (t.presses >= cfg.trapPresses) {
            release(level.method_8503(), t, false);
            return;
        }
        jaws(t, -66f, 2); // jaws open a little with every press
        // Three ticks later tick() pulls the jaws back to CLAMPED.
        t.settleAt = now + 3;
        ManiacSounds.at(level, t.at, "trap.strain", class_3417.field_24062, 1.0f, 0.9f + level.method_8409().method_43057() * 0.2f);
        sync(player, t, cfg);
        if (!ManiacSounds.modded(player)) bar(player, t, cfg);
    }

    /** Frees the caught player and spends the trap; unless quiet, the jaws are pried open with a sound. */
    private static void release(final MinecraftServer server, final Trap t, final boolean quietly) {
        // Only a SPRUNG trap is released, so repeat calls, including reset after an earlier
        // release, do nothing.
        if (t.stage != Stage.SPRUNG) return;
        final class_3222 player = t.caught == null ? null : server.method_3760().method_14602(t.caught);
        if (player != null) {
            pin(player, false);
            if (ServerPlayNetworking.canSend(player, PsihNet.TrapState.TYPE)) {
                ServerPlayNetworking.send(player, new PsihNet.TrapState(false, 0, 0));
            }
            if (!quietly && !ManiacSounds.modded(player)) { // unmodded clients only
                player.method_7353(class_2561.method_43470("Вырвались из капкана").method_27692(class_124.field_1080), true);
            }
        }
        t.caught = null;
        t.stage = Stage.SPENT;
        // A spent trap stays visible for 400 ticks before tick() removes it.
        t.removeAt = server.method_3780() + 400;
        t.settleAt = 0;
        if (!quietly && t.base != null) {
            jaws(t, PRIED, 4);
            // tick() snaps the pried jaws SHUT 12 ticks later.
            t.settleAt = server.method_3780() + 12;
            ManiacSounds.at((class_3218) t.base.method_73183(), t.at, "trap.release", class_3417.field_15082, 1f, 0.8f);
        }
    }

    /** Whether a player is currently held by a sprung trap. */
    public static boolean caught(final class_3222 player) {
        for (final Trap t : traps) {
            if (t.stage == Stage.SPRUNG && player.method_5667().equals(t.caught)) return true;
        }
        return false;
    }

    /** Holds the player in place with a temporary modifier on two movement attributes. */
    private static void pin(final class_3222 player, final boolean on) {
        for (final class_6880<class_1320> attr : List.of(class_5134.field_23719, class_5134.field_23728)) {
            final class_1324 inst = player.method_5996(attr);
            if (inst == null) continue;
            // Both attributes get the same PIN modifier; releasing removes it by that id.
            if (on) inst.method_55695(new class_1322(
                    PIN, -1.0, class_1322.class_1323.field_6331));
            else inst.method_6200(PIN);
        }
    }

    private static void sync(final class_3222 player, final Trap t, final ManiacConfig cfg) {
        if (ServerPlayNetworking.canSend(player, PsihNet.TrapState.TYPE)) {
            ServerPlayNetworking.send(player, new PsihNet.TrapState(true, t.presses, cfg.trapPresses));
        } else {
            bar(player, t, cfg);
        }
    }

    /** Actionbar progress for clients without the mod. */
    private static void bar(final class_3222 player, final Trap t, final ManiacConfig cfg) {
        // Math.max keeps the empty boxes at zero if presses ever reach beyond trapPresses.
        final int left = cfg.trapPresses - t.presses;
        player.method_7353(class_2561.method_43470("Капкан! Жмите пробел, чтобы вырваться "
                        + "■".repeat(t.presses) + "□".repeat(Math.max(0, left)))
                .method_27692(class_124.field_1061), true);
    }

    private static double floorY(final class_3218 level, final class_2338 cell) {
        final class_265 shape = level.method_8320(cell).method_26220(level, cell);
        // Top of the block's collision shape plus 0.002, or the cell bottom when the shape is
        // empty. A bottom slab at y 64 gives 64.502.
        return cell.method_10264() + (shape.method_1110() ? 0.0 : shape.method_1105(class_2350.class_2351.field_11052)) + 0.002;
    }

    private static class_8113.class_8122 display(final class_3218 level, final class_243 at, final String model) {
        // Returns null when the entity cannot be created; begin then drops the whole trap.
        final class_8113.class_8122 entity = class_1299.field_42456.method_5883(level, class_3730.field_16462);
        if (entity == null) return null;
        entity.method_5780(TAG);
        entity.method_5814(at.field_1352, at.field_1351, at.field_1350);
        final class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, PsihNet.id(model));
        entity.method_48897(stack);
        entity.method_48861(0.5f);
        // Recorded before the entity is added to the world, so onLoad never takes it for a
        // leftover.
        owned.add(entity.method_5667());
        level.method_8649(entity);
        return entity;
    }

    private static class_4590 pose(final float yaw, final float hinge) {
        final Quaternionf left = new Quaternionf().rotationY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(hinge));
        // Yaw first, then the hinge tilt, with an extra half turn about Y as the right rotation.
        return new class_4590(null, left, null, new Quaternionf().rotationY((float) Math.PI));
    }

    private static void jaws(final Trap t, final float angle, final int ticks) {
        final class_8113.class_8122[] jaws = {t.jawA, t.jawB};
        for (int i = 0; i < jaws.length; i++) {
            if (jaws[i] == null || jaws[i].method_31481()) continue;
            // Interpolation starts now and runs for ticks, so the jaws move smoothly to the new
            // pose.
            jaws[i].method_52525(0);
            jaws[i].method_52524(ticks);
            jaws[i].method_48849(pose(t.yaw + i * 180f, angle));
        }
    }

    /**
     * Forgets the UUIDs first, so a later load of the same entities counts them as stale.
     */
    private static void discard(final Trap t) {
        for (final class_8113.class_8122 part : new class_8113.class_8122[] {t.base, t.jawA, t.jawB}) {
            if (part != null) {
                owned.remove(part.method_5667());
                part.method_31472();
            }
        }
    }

    /**
     * Tagged displays not spawned by this class in this session are removed, for example ones left
     * in the world after a restart.
     */
    static void onLoad(final class_1297 entity) {
        if (entity instanceof class_8113.class_8122 && entity.method_5752().contains(TAG)
                && !owned.contains(entity.method_5667())) {
            entity.method_31472();
        }
    }

    /**
     * Traps are released quietly before discarding, so no caught player keeps the pin.
     */
    static void reset(final MinecraftServer server) {
        for (final Trap t : traps) {
            release(server, t, true);
            discard(t);
        }
        traps.clear();
        doorways = null;
        placedThisRound = 0;
        lastPlaced = -100_000L;
        // Clear any pin still left on online players.
        for (final class_3222 player : server.method_3760().method_14571()) pin(player, false);
    }
}
