/*
 * Keeps one maniac mob and the shared static state around it. spawn clears every tagged mob,
 * creates and tags a new one, records its UUID, computes door locks and builds the NavGrid, then
 * attach swaps the vanilla goals for ManiacBrain and the door goals. onEntityLoad adopts only the
 * entity whose UUID matches activeId and discards other tagged mobs, so reloaded chunks never
 * bring back extras. tick respawns a destroyed body while a game is on, rechecks door locks every
 * 40 ticks and rebuilds the grid when they change, and drops noises older than 60 ticks.
 */
package ru.jalvifen.maniac;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1347;
import net.minecraft.class_1632;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_4255;
import net.minecraft.class_5134;
import net.minecraft.class_8150;
import net.minecraft.class_9013;
import net.minecraft.class_9015;
import net.minecraft.server.MinecraftServer;

/**
 * Lifecycle of the single maniac: spawning, adopting and removing the mob, door locks and recent noises.
 */
public final class ManiacManager {
    /** Entity tag marking maniac mobs so any stale ones can be hunted down. */
    public static final String TAG = "psih_maniac";

    /**
     * Starts with defaults; bounds, safe zones, speeds and the door tag prefix are read from
     * whatever instance is here at each call.
     */
    static ManiacConfig config = new ManiacConfig();

    /**
     * The UUID is the lasting identity: it outlives a removed body and lets onEntityLoad recognise
     * the maniac when its chunk loads again.
     */
    private static UUID activeId;
    private static class_1632 active;
    private static ManiacBrain brain;

    /**
     * Built from gridOrigin and rebuilt in tick with the same origin whenever the lock signature
     * changes.
     */
    private static NavGrid grid;
    private static class_2338 gridOrigin;
    /**
     * Packed positions of both halves of every locked door; replaced as a whole by updateLocks,
     * never edited in place.
     */
    private static LongOpenHashSet lockedDoorCells = new LongOpenHashSet();
    private static long lockSignature;

    /** A noise the maniac may hear: position, radius and the server tick it was made. */
    record Noise(class_243 pos, double radius, long tick) {}

    /**
     * Cleared on spawn, despawn and reset, and trimmed by age in tick, so it only ever holds
     * recent sounds.
     */
    private static final List<Noise> noises = new ArrayList<>();

    private ManiacManager() {
    }

    public static ManiacConfig config() {
        return config;
    }

    public static ManiacBrain brain() {
        return brain;
    }

    public static class_1632 active() {
        return active;
    }

    public static NavGrid grid() {
        return grid;
    }

    static class_2338 gridOrigin() {
        return gridOrigin;
    }

    public static boolean isManiac(class_1297 entity) {
        return entity instanceof class_1632 && entity.method_5752().contains(TAG);
    }

    public static boolean isActiveManiac(class_1297 entity) {
        // Needs the tag and a UUID match, so a stray tagged mob that has not yet been removed does
        // not count as the active one.
        return entity != null && activeId != null && activeId.equals(entity.method_5667()) && isManiac(entity);
    }

    /** Is the door cell at {@code lower} currently locked? */
    static boolean isLockedDoor(class_2338 lower) {
        // Both halves are stored, so asking with the upper cell of a locked door also returns
        // true.
        return lockedDoorCells.contains(lower.method_10063());
    }

    /** Full obstacle test for pathfinding: locked doors, fire doors, lockers and safe zones. */
    static boolean isBlockedForManiac(int x, int y, int z) {
        // Checked in order: locked doors, fire doors, lockers, then inclusive safe-zone boxes laid
        // out as minX,minY,minZ,maxX,maxY,maxZ; with zone {30,-1,104,34,2,106}, cell (32,0,105) is
        // blocked and (35,0,105) is not.
        if (lockedDoorCells.contains(class_2338.method_10064(x, y, z))) return true;
        if (FireDoors.blocks(x, y, z)) return true;
        // A locker blocks its own cell and the cell directly above it.
        if (Lockers.at(new class_2338(x, y, z)) != null || Lockers.at(new class_2338(x, y - 1, z)) != null) return true;
        for (int[] zone : config.safeZones) {
            if (x >= zone[0] && x <= zone[3] && y >= zone[1] && y <= zone[4] && z >= zone[2] && z <= zone[5]) return true;
        }
        return false;
    }

    public static class_1632 spawn(class_3218 world, class_243 pos) {
        // Clearing first keeps at most one maniac across all worlds.
        despawnAll(world.method_8503());

        class_1632 maniac = class_1299.field_6117.method_5883(world, class_3730.field_16462);
        if (maniac == null) throw new IllegalStateException("Cannot create vindicator");
        maniac.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, 180f, 0f);
        maniac.method_5780(TAG);
        maniac.method_5971();
        maniac.method_5665(class_2561.method_43470("Маньяк"));
        maniac.method_5880(false);
        maniac.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8475));
        maniac.method_5946(class_1304.field_6173, 0f); // never drops the weapon

        // Set before the entity joins the world, so onEntityLoad adopts it instead of removing it
        // as stale.
        activeId = maniac.method_5667();
        noises.clear();

        // Forced so lockSignature is stored fresh and lockedDoorCells is current before the grid
        // is built.
        updateLocks(world, true);
        gridOrigin = class_2338.method_49638(pos);
        grid = NavGrid.build(world, gridOrigin, config.bounds());
        JalvifenManiac.LOGGER.info("Patrol grid: {} walkable cells, {} waypoints", grid.cellCount(), grid.waypoints.size());

        world.method_8649(maniac);
        if (brain == null || brain.mob() != maniac) attach(maniac, world); // skip re-attach if onEntityLoad already did it
        // With the default 400 ticks he stays dormant for about 20 seconds at the normal 20 ticks
        // per second.
        brain.startDormant(config.wakeDelayTicks);
        return maniac;
    }

    /** Removes every maniac in the server; used on respawn and cleanup. */
    public static int despawnAll(MinecraftServer server) {
        int removed = 0;
        for (class_3218 world : server.method_3738()) {
            // Collected first and removed afterwards so the world's entity iteration is not
            // changed while it runs.
            List<class_1297> found = new ArrayList<>();
            for (class_1297 entity : world.method_27909()) {
                if (isManiac(entity)) found.add(entity);
            }
            for (class_1297 entity : found) {
                entity.method_31472();
                removed++;
            }
        }
        // Grid and door locks are kept here; only reset clears them.
        activeId = null;
        active = null;
        brain = null;
        noises.clear();
        return removed;
    }

    /** Called when an entity joins a world; adopts the active maniac, removes strays. */
    static void onEntityLoad(class_1297 entity, class_3218 world) {
        if (!isManiac(entity)) return;
        // Only the entity with the recorded UUID is adopted; every other tagged mob is removed on
        // sight.
        if (activeId != null && activeId.equals(entity.method_5667())) {
            attach((class_1632) entity, world);
        } else {
            JalvifenManiac.LOGGER.info("Removing stale maniac {} at {}", entity.method_5667(), entity.method_24515());
            entity.method_31472();
        }
    }

    private static void attach(class_1632 maniac, class_3218 world) {
        ManiacBrain previous = brain; // a re-attached body inherits what the previous brain has learned
        maniac.method_5996(class_5134.field_23717).method_6192(64); // follow range
        maniac.method_5996(class_5134.field_23719).method_6192(config.baseMovementSpeed);
        maniac.method_5996(class_5134.field_23718).method_6192(0.5); // knockback resistance
        // Max health is raised to 40 and the next call fills health to match it.
        maniac.method_5996(class_5134.field_23716).method_6192(40);  // max health
        maniac.method_5996(class_5134.field_47760).method_6192(0.96);
        maniac.method_6033(40);
        maniac.method_5952(false);
        maniac.method_16480(false);
        maniac.method_16217(false);
        maniac.method_6092(new class_1293(class_1294.field_5918, -1, 0, false, false)); // permanent fire resistance

        // Replaced before goals are added so every goal moves him with the maniac node rules.
        maniac.field_6189 = new ManiacNavigation(maniac, world);
        maniac.field_6201.method_35113(goal -> true); // drop all vanilla goals
        maniac.field_6185.method_35113(goal -> true);

        brain = new ManiacBrain(maniac, config);
        if (previous != null) brain.inherit(previous);

        // Lower numbers take priority; both door goals share priority 1 and the brain runs at 2.
        maniac.field_6201.method_6277(0, new class_1347(maniac));
        maniac.field_6201.method_6277(1, new class_4255(maniac, true) {
            @Override
            public boolean method_6264() {
                // never opens a barricaded door
                return super.method_6264() && !Barricades.isBarricaded(this.field_6414);
            }
        });
        maniac.field_6201.method_6277(1, new IronDoorGoal(maniac));
        maniac.field_6201.method_6277(2, brain);
        // Set last, so active only points at a fully configured body.
        active = maniac;
    }

    /** Per-tick upkeep: respawns a destroyed maniac during a game, refreshes door locks, expires noises. */
    static void tick(MinecraftServer server) {
        if (activeId == null) return;

        // Handles a removed body only when its removal reason is non-null and passes method_31486;
        // any other removal is left untouched here.
        if (active != null && active.method_31481() && active.method_35049() != null && active.method_35049().method_31486()) {
            class_3218 world = (class_3218) active.method_73183();
            if (gameActive(server)) {
                JalvifenManiac.LOGGER.warn("Active maniac was destroyed ({}), respawning", active.method_35049());
                class_243 spawn = new class_243(config.spawn[0], config.spawn[1], config.spawn[2]);
                // spawn makes a new brain and sets the config wake delay; the next line cuts that
                // to 100 ticks so the hunt resumes quickly.
                spawn(world, spawn); // game in progress: the hunt continues in a fresh body
                brain.startDormant(100);
            } else {
                // Outside a game the maniac is forgotten instead of respawned.
                activeId = null;
                active = null;
                brain = null;
            }
            return;
        }
        if (active != null && server.method_3780() % 40 == 0) {
            class_3218 world = (class_3218) active.method_73183();
            if (updateLocks(world, false)) {
                grid = NavGrid.build(world, gridOrigin != null ? gridOrigin : active.method_24515(), config.bounds());
                // The current route may run through doors that just locked or unlocked, so it is
                // dropped along with the old grid.
                if (brain != null) brain.forgetRoute();
                if (config.debug) JalvifenManiac.LOGGER.info("Door locks changed, grid rebuilt: {} waypoints", grid.waypoints.size());
            }
        }
        long tick = server.method_3780();
        // A noise made at tick 1000 is still heard at tick 1060 and gone from tick 1061.
        noises.removeIf(n -> tick - n.tick() > 60);
    }

    /** Rebuilds the locked-door set; returns true when it changed since the last call (or when forced). */
    static boolean updateLocks(class_3218 world, boolean force) {
        LongOpenHashSet cells = new LongOpenHashSet();
        // Hash seeded with 17 and mixed by 31 per door, then the cell count and the fire-door
        // signature, so a fire-door change alone also triggers a rebuild.
        long signature = 17L;
        List<class_8150> locks = world.method_8390(class_8150.class, config.bounds(),
                e -> e.method_5752().stream().anyMatch(t -> t.startsWith(config.doorTagPrefix)));
        for (class_8150 interaction : locks) {
            if (interaction.method_49116() <= 0.1f) continue; // collapsed interaction: not a lock
            // The 0.1 lift keeps an entity standing exactly on a block top from flooring into the
            // block below.
            class_2338 base = class_2338.method_49637(
                    interaction.method_23317(), interaction.method_23318() + 0.1, interaction.method_23321());
            class_2338 lower = findDoorLower(world, base);
            if (lower == null) {
                // no door next to the interaction
                continue;
            }
            cells.add(lower.method_10063());
            cells.add(lower.method_10084().method_10063());
            signature = signature * 31 + lower.method_10063();
        }
        signature = signature * 31 + cells.size();
        // fire doors change routes too
        signature = signature * 31 + FireDoors.signature();
        // The new signature is stored even when forced, so the next unforced call compares against
        // it.
        boolean changed = force || signature != lockSignature;
        lockSignature = signature;
        lockedDoorCells = cells;
        return changed;
    }

    private static class_2338 findDoorLower(class_3218 world, class_2338 base) {
        // Searches the 3x3x3 cube around the interaction for a door block whose half property
        // equals field_12607.
        for (class_2338 p : class_2338.method_10097(base.method_10069(-1, -1, -1), base.method_10069(1, 1, 1))) {
            class_2680 state = world.method_8320(p);
            if (state.method_26204() instanceof class_2323 && state.method_11654(class_2323.field_10946) == class_2756.field_12607) {
                // Copied because the position handed out by this iteration may be reused for the
                // next cell.
                return p.method_10062();
            }
        }
        return null;
    }

    public static void addNoise(class_3218 world, class_243 pos, double radius) {
        // Stamped with the server tick so tick can expire it by age.
        noises.add(new Noise(pos, radius, world.method_8503().method_3780()));
    }

    static List<Noise> noises() {
        // Returns the live list, not a copy, so callers see additions and expiry as they happen.
        return noises;
    }

    /** True while the {@code $game_active} score on the cure objective is 1. */
    public static boolean gameActive(MinecraftServer server) {
        class_266 objective = server.method_3845().method_1170("maniac_cure");
        // A missing objective counts as no game running.
        if (objective == null) return false;
        class_9013 info = server.method_3845().method_55430(class_9015.method_55422("$game_active"), objective);
        // Only a score of exactly 1 counts; a missing score or any other value is false.
        return info != null && info.method_55397() == 1;
    }

    /** Alive, not spectating, and tagged as an in-game doctor. */
    public static boolean isDoctor(class_3222 player) {
        // Requires both the doctor and in_game tags, alive, not spectating and method_68878 false.
        return player.method_5805()
                && !player.method_7325()
                && !player.method_68878()
                && player.method_5752().contains("doctor")
                && player.method_5752().contains("in_game");
    }

    /** A doctor who is not currently held. */
    public static boolean isPrey(class_3222 player) {
        return isDoctor(player) && !Capture.held(player);
    }

    /** Forgets module-level references between worlds. */
    static void reset() {
        // Unlike despawnAll this also drops the grid and the lock set; gridOrigin and
        // lockSignature stay until the next spawn overwrites them.
        activeId = null;
        active = null;
        brain = null;
        grid = null;
        noises.clear();
        lockedDoorCells = new LongOpenHashSet();
    }
}
