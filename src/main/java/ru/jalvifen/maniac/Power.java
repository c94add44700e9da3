package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2512;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.RoundEvents;

/**
 * The hospital's mains: scheduled blackouts, wing-by-wing relighting from the panel, the saved
 * original states and the light rule ({@code darkAt}).
 */
public final class Power {
    private Power() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Board center. */
    private static final double YARD_X = 53.5;
    private static final double YARD_Z = 76.5;

    /** Wing bits: N, E, S, W. */
    public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;
    public static final int WINGS = 4;
    public static final int ALL_LIT = 0b1111;
    public static final List<String> WING_NAMES = List.of("Север", "Восток", "Юг", "Запад");

    private static boolean off;
    /**
     * -1 means no blackout is scheduled; the next active tick schedules the first one from
     * firstBlackoutTicks.
     */
    private static long nextCutAt = -1L;
    /** Tick the mains dropped; limits the switch hint to the first seconds of the blackout. */
    private static long offSince;
    /** Bitmask of lit wings while {@code off}. */
    private static int lit = ALL_LIT;
    /** Encoded position → serialized original state, awaiting restore. */
    private static Map<Long, String> saved = new HashMap<>();

    public static boolean isOff() { return off; }

    /** Lit-wing bitmask: all four when the mains are up, the relit wings when they're not. */
    public static int litWings() { return off ? lit : ALL_LIT; }

    /** Wing containing the given coordinates, split by the diagonals through the board center. */
    public static int wing(double x, double z) {
        // The diagonals split the board into four wings. A tie (|dx| == |dz|) falls to north or
        // south. Example: (60, 70) gives dx 6.5, dz -6.5, so NORTH; (43.5, 76.5) gives dx -10, dz
        // 0, so WEST.
        double dx = x - YARD_X, dz = z - YARD_Z;
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx < 0 ? WEST : EAST;
        }
        return dz < 0 ? NORTH : SOUTH;
    }

    /** Whether a point at these coordinates is in the dark right now. */
    public static boolean darkAt(double x, double z) {
        // Bit i of lit stands for wing i. With lit = 0b0101, north and south are lit and east and
        // west are dark.
        return off && (lit & (1 << wing(x, z))) == 0;
    }

    public static boolean darkAt(class_243 at) {
        return darkAt(at.field_1352, at.field_1350);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("jalvifen-power.json");
    }

    /** Called from the server tick: scheduling and the light rules. */
    static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        long now = server.method_3780();
        boolean active = ManiacManager.gameActive(server);
        ManiacConfig cfg = ManiacManager.config();
        // Outside a game the mains go back up silently and the schedule is cleared, so the next
        // game starts counting from firstBlackoutTicks.
        if (!active) {
            if (off) {
                restore(level, false);
            }
            nextCutAt = -1L;
            return;
        }
        if (!cfg.blackouts) {
            return;
        }
        // Only the first blackout uses firstBlackoutTicks; restore schedules each later one from
        // blackoutEveryTicks.
        if (nextCutAt < 0) {
            nextCutAt = now + between(server, cfg.firstBlackoutTicks);
        }
        // No blackout while the maniac chases or attacks, nor while it is dormant
        ManiacBrain brain = ManiacManager.brain();
        boolean chasing = brain != null
                && (brain.state() == ManiacBrain.State.CHASE || brain.state() == ManiacBrain.State.ATTACK);
        // A blocked cut is not rescheduled. Because now stays past nextCutAt, it fires on the
        // first tick the maniac leaves these states. With no brain there is no blackout.
        if (!off && now >= nextCutAt && !chasing && brain != null
                && brain.state() != ManiacBrain.State.DORMANT) {
            cut(level);
        }

        // During the first seconds of a blackout, doctors without the client mod get an action-bar hint
        if (off && now % 20L == 0L && !Difficulty.darkRound()) {
            for (class_3222 p : level.method_18456()) {
                if (ManiacManager.isDoctor(p) && !ManiacSounds.modded(p) && now - offSince < 200L) {
                    p.method_7353(class_2561.method_43470("Свет отключился! Поднимите рубильники на электрощите")
                            .method_27692(class_124.field_1065), true);
                }
            }
        }
    }

    private static long between(MinecraftServer server, int[] range) {
        // range is {min, max} with max exclusive; {600, 1200} gives 600..1199. The bound is kept
        // at least 1 because a random bound must be positive, so max <= min always yields min.
        return range[0] + server.method_30002().method_8409().method_43048(Math.max(1, range[1] - range[0]));
    }

    /** Cuts ALL mains: remembers every source's state and replaces it with its dark twin. */
    public static int cut(class_3218 level) {
        // A second cut must not replace saved, or the originals from the first cut would be lost.
        if (off) {
            return 0;
        }
        ManiacConfig cfg = ManiacManager.config();
        Map<Long, String> lights = new HashMap<>();
        int[] perWing = new int[WINGS];
        class_238 b = cfg.bounds();
        var p = new class_2338.class_2339();
        // Bounds are truncated to int, and each max is exclusive.
        for (int x = (int) b.field_1323; x < b.field_1320; x++)
        for (int z = (int) b.field_1321; z < b.field_1324; z++)
        for (int y = (int) b.field_1322; y < b.field_1325; y++) {
            p.method_10103(x, y, z);
            class_2680 s = level.method_8320(p);
            // Only luminous states are considered; those unlit() has no twin for are left
            // untouched.
            if (s.method_26213() <= 0) {
                continue;
            }
            var dark = unlit(s);
            if (dark == null) {
                continue;
            }
            // The key is the packed block position. The value is the full state as SNBT, so every
            // property comes back on restore.
            lights.put(p.method_10063(), class_2512.method_10686(s).toString());
            perWing[wing(x + 0.5, z + 0.5)]++;
            // 18 = NOTIFY_LISTENERS (2) | FORCE_STATE (16)
            level.method_8652(p, dark, 18);
        }
        // The list is on disk before off is set, so a crash after this point leaves a file for
        // recover().
        saved = lights;
        save();
        off = true;
        lit = 0;
        offSince = level.method_8503().method_3780();
        PowerPanel.onCut(level);
        for (class_3222 pl : level.method_18456()) {
            ManiacSounds.to(pl, pl.method_73189(),
                    "power.off", class_3417.field_19344, 1f, 0.6f);
        }
        RoundEvents.fire(level.method_8503(), "blackout", level.method_18456());
        // The breaker trip is loud: a noise at the panel
        ManiacManager.addNoise(level, PowerPanel.pos(), 200.0);
        JalvifenManiac.LOGGER.info("[power] blackout: {} lights off (N/E/S/W {}/{}/{}/{})",
                lights.size(), perWing[NORTH], perWing[EAST], perWing[SOUTH], perWing[WEST]);
        PowerPanel.sync(level.method_8503());
        return lights.size();
    }

    /** One wing relit: its sources return from the saved list; once all four are lit — the mains are up. */
    static void restoreWing(class_3218 level, int wing) {
        // Does nothing when the mains are up or the wing is already lit.
        if (!off || (lit & 1 << wing) != 0) {
            return;
        }
        int n = 0;
        Iterator<Map.Entry<Long, String>> it = saved.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> e = it.next();
            class_2338 at = class_2338.method_10092(e.getKey());
            // Uses the block-center wing, the same test cut() counted with, so each entry goes
            // back with the wing it was counted in.
            if (wing(at.method_10263() + 0.5, at.method_10260() + 0.5) != wing) {
                continue;
            }
            if (put(level, at, e.getValue())) {
                n++;
            }
            // The entry is dropped even when put() failed, so later wings and the final restore do
            // not retry it.
            it.remove();
        }
        lit |= 1 << wing;
        // After each wing the file holds only the sources that are still dark.
        save();
        JalvifenManiac.LOGGER.info("[power] wing {} lit: {} lights", WING_NAMES.get(wing), n);
        if (lit == ALL_LIT) {
            // The last wing is in: the same full restore that ends every blackout, so nothing can be left dark
            restore(level, true);
            return;
        }
        for (class_3222 pl : level.method_18456()) {
            if (wing(pl.method_23317(), pl.method_23321()) == wing) {
                ManiacSounds.to(pl, pl.method_73189(),
                        "power.on", class_3417.field_14703, 0.8f, 0.9f);
            }
        }
    }

    /** Returns the mains: every saved source goes back as remembered; announced only if {@code announce}. */
    public static void restore(class_3218 level, boolean announce) {
        // Nothing in memory but a file on disk: the list is reread before restoring.
        if (saved.isEmpty() && Files.exists(file())) {
            load(); // After a crash mid-blackout
        }
        int n = 0;
        for (Map.Entry<Long, String> e : saved.entrySet()) {
            if (put(level, class_2338.method_10092(e.getKey()), e.getValue())) {
                n++;
            }
        }
        // The list and file are cleared even if some entries failed to parse.
        saved = new HashMap<>();
        try {
            Files.deleteIfExists(file());
        } catch (IOException ignored) {}
        boolean was = off;
        off = false;
        lit = ALL_LIT;
        MinecraftServer server = level.method_8503();
        // Also set when called from tick() with no game running; tick() then resets it to -1.
        nextCutAt = server.method_3780() + between(server, ManiacManager.config().blackoutEveryTicks);
        PowerPanel.onRestore(level);
        // Restoring when the mains were already up stays silent.
        if (was && announce) {
            for (class_3222 pl : level.method_18456()) {
                ManiacSounds.to(pl, pl.method_73189(),
                        "power.on", class_3417.field_14703, 1f, 0.8f);
            }
            RoundEvents.fire(server, "power", level.method_18456());
        }
        if (n > 0) {
            JalvifenManiac.LOGGER.info("[power] lights restored: {}", n);
        }
        PowerPanel.sync(server);
    }

    /**
     * Parses the SNBT against the level's block registry. Any failure is logged and counted as not
     * restored.
     */
    private static boolean put(class_3218 level, class_2338 at, String state) {
        try {
            class_2680 s = class_2512.method_10681(level.method_45448(class_7924.field_41254),
                    class_2522.method_67315(state));
            level.method_8652(at, s, 18);
            return true;
        } catch (Exception ex) {
            JalvifenManiac.LOGGER.warn("[power] cannot restore {} at {}", state, at);
            return false;
        }
    }

    /** Start-up recovery: a file means the server died mid-blackout. */
    static void recover(MinecraftServer server) {
        // After recovery the mains count as up and the schedule is cleared, whether or not a file
        // existed.
        if (Files.exists(file())) {
            load();
            restore(server.method_30002(), false);
        }
        off = false;
        nextCutAt = -1L;
    }

    /** The dark twin of a light source, or null if it has none. Blocks with a LIT property are switched off; others are looked up in {@code unlitSwaps}. */
    private static class_2680 unlit(class_2680 s) {
        if (s.method_28498(class_2741.field_12548)) {
            // A LIT block that is already unlit has no twin, so it is neither saved nor changed.
            return s.method_11654(class_2741.field_12548) ? s.method_11657(class_2741.field_12548, false) : null;
        }
        String id = class_7923.field_41175.method_10221(s.method_26204()).toString();
        if (id.contains("fire") || id.contains("lava") || id.contains("portal") || id.contains("magma")) {
            return null; // fire, lava, portals and magma stay lit
        }
        var swaps = ManiacManager.config().unlitSwaps;
        String to = swaps.get(id);
        if (to == null) {
            return null;
        }
        class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(to));
        // The registry falls back to air for unknown ids; only an explicit "minecraft:air" may map
        // to air.
        if (block == class_2246.field_10124 && !to.equals("minecraft:air")) {
            return null; // unknown id: the registry fell back to air
        }
        class_2680 out = block.method_9564();
        // Carry over the properties both blocks share (facing, axis, waterlogged...)
        for (class_2769<?> prop : s.method_28501()) {
            if (out.method_28498(prop)) {
                out = copy(out, s, prop);
            }
        }
        return out;
    }

    /**
     * The type parameter ties the property to its value type so the set call compiles.
     */
    private static <T extends Comparable<T>> class_2680 copy(class_2680 to, class_2680 from, class_2769<T> prop) {
        return to.method_11657(prop, from.method_11654(prop));
    }

    // === persistence ===

    private static void save() {
        try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            GSON.toJson(saved, w);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.warn("[power] cannot write {}", file(), e);
        }
    }

    private static void load() {
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            // JSON object keys are strings; the packed positions are parsed back to long.
            Map<String, String> raw = GSON.fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
            saved = new HashMap<>();
            if (raw != null) {
                raw.forEach((k, v) -> saved.put(Long.parseLong(k), v));
            }
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.error("[power] cannot read {}", file(), e);
        }
    }

    // === design tool ===

    /** Inventory of the board's light sources: counts plus an example coordinate for each. */
    static String survey(class_3218 level) {
        Map<String, Integer> counts = new TreeMap<>();
        class_238 b = ManiacManager.config().bounds();
        var p = new class_2338.class_2339();
        List<String> examples = new ArrayList<>();
        for (int x = (int) b.field_1323; x < b.field_1320; x++)
        for (int z = (int) b.field_1321; z < b.field_1324; z++)
        for (int y = (int) b.field_1322; y < b.field_1325; y++) {
            p.method_10103(x, y, z);
            class_2680 s = level.method_8320(p);
            if (s.method_26213() <= 0) {
                continue;
            }
            // "[lit]" marks blocks that have a LIT property, whatever its current value.
            String id = class_7923.field_41175.method_10221(s.method_26204()).toString()
                    + (s.method_28498(class_2741.field_12548) ? "[lit]" : "");
            // merge returns the new count, so only the first sighting of each id records an
            // example.
            if (counts.merge(id, 1, Integer::sum) == 1) {
                examples.add(id + "@" + p.method_23854());
            }
        }
        JalvifenManiac.LOGGER.info("[power] light sources: {}", counts);
        JalvifenManiac.LOGGER.info("[power] examples: {}", examples);
        return counts.toString();
    }
}
