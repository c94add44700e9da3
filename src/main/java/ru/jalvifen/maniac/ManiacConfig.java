package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_238;

/**
 * Tunable maniac parameters. Created with defaults on first start in {@code config/jalvifen-maniac.json}.
 */
public final class ManiacConfig {
    /** Where the maniac (re)appears. */
    public double[] spawn = {74.5, 6, 61.5};

    /** Patrol bounds, inclusive. Used for the patrol grid and to find the tagged doors. */
    public int[] boundsMin = {-10, -6, 35};
    /**
     * boundsMax is inclusive like boundsMin; bounds() adds 1 to each max so the far cells are
     * covered too.
     */
    public int[] boundsMax = {120, 16, 120};

    /** Cells the maniac never enters: [minX,minY,minZ,maxX,maxY,maxZ], inclusive. */
    public List<int[]> safeZones = new ArrayList<>(List.of(
            new int[]{30, -1, 104, 34, 2, 106},
            new int[]{26, -1, 96, 28, 2, 99},
            new int[]{38, 5, 106, 39, 7, 107},
            new int[]{34, 5, 93, 35, 7, 94}
    ));

    /** Player start cells. */
    public List<int[]> doctorStarts = new ArrayList<>(List.of(
            new int[]{53, 1, 44},
            new int[]{27, 1, 92},
            new int[]{26, 6, 85}
    ));

    /** Tag prefix of the interaction entities that mark doors. */
    public String doorTagPrefix = "door";

    /** Delay before the maniac first activates after spawning. */
    public int wakeDelayTicks = 400;

    /** Base movement speed attribute; the goal speeds below are multipliers on it. */
    public double baseMovementSpeed = 0.35;
    public double patrolSpeed = 0.7;
    public double investigateSpeed = 0.85;
    public double chaseSpeed = 1.0;
    /** Speed multiplier while carrying a held player. */
    public double carrySpeed = 0.8;

    /** Block radius at which he can see a player. */
    public double sightRange = 22;
    /** Sight range when the player is sneaking. */
    public double sightRangeSneaking = 10;
    /** Proximity sense radius. */
    public double senseRange = 3;

    /** Fallback radius for noises. */
    public double noiseMaxRange = 24;

    /** Noise levels of player movement. */
    public float noiseSprint = 0.6f;
    public float noiseWalk = 0.2f;
    public float noiseSneak = 0.08f;
    /** Noise of a hard landing. */
    public float noiseLanding = 0.5f;
    /** Noise of hiding. */
    public float noiseHide = 0.3f;
    /** Voice loudness thresholds in dB. */
    public double voiceQuietDb = -40;
    public double voiceShoutDb = -8;

    /** Suspicion gained while the player is seen. */
    public float detectRate = 0.035f;
    /** Suspicion lost while unseen. */
    public float forgetRate = 0.006f;
    /** Suspicion level at which he becomes suspicious. */
    public float suspectAt = 0.4f;
    /** Light level treated as full visibility. */
    public int fullLight = 10;
    /** Maximum length of a chase. */
    public int chaseMaxTicks = 500;
    public int graceTicks = 300;

    public int intuitionTicks = 12;
    /** Ticks without sight before the target counts as lost. */
    public int lostSightTicks = 80;

    /** Melee damage (2 = one heart). */
    public float attackDamage = 2.0f;
    /** Ticks between the swing start and the damage. */
    public int attackWindupTicks = 10;
    public int attackCooldownTicks = 50;
    /** Pause after landing a hit. */
    public int afterHitPauseTicks = 40;

    public int vanishTicks = 600;

    /** Stun lengths from an axe blow and a shove. */
    public int axeStunTicks = 80;
    public int shoveStunTicks = 15;
    /** Immunity to further stuns after being stunned. */
    public int stunImmunityTicks = 120;
    public int shoveCooldownTicks = 100;

    public int directorHintTicks = 2400;
    public int directorHintRadius = 22;

    public int retreatTicks = 900;

    public int stalkAfterTicks = 500;
    public int lurkTicks = 100;
    public double shadowChance = 0.35;
    public double checkChanceHeard = 0.6;
    public double searchCheckChance = 0.35;

    /** Ticks stuck before he may teleport. */
    public int stuckTeleportTicks = 400;
    /** Minimum ticks between consecutive maniac teleports. */
    public int teleportCooldownTicks = 2400;

    /** Rolling blackouts: first/repeat delay range in ticks. */
    public boolean blackouts = true;
    public int[] firstBlackoutTicks = {3600, 6000};
    public int[] blackoutEveryTicks = {4800, 8400};

    /** Generator position and how loud it is. */
    public double[] generator = {0.5, 1.0, 0.5};
    public double generatorNoise = 26;
    /** Seconds a lever has to be held. */
    public float leverSeconds = 2.5f;
    /** Chance that a panel faults. */
    public float panelFaultChance = 0.5f;

    /** Light blocks and what they are swapped to while unlit. */
    public Map<String, String> unlitSwaps = new LinkedHashMap<>(Map.of(
            "minecraft:light", "minecraft:air",
            "minecraft:sea_lantern", "minecraft:dark_prismarine",
            "minecraft:glowstone", "minecraft:smooth_sandstone",
            "minecraft:ochre_froglight", "minecraft:smooth_sandstone",
            "minecraft:pearlescent_froglight", "minecraft:white_concrete",
            "minecraft:verdant_froglight", "minecraft:white_concrete",
            "minecraft:shroomlight", "minecraft:white_concrete",
            "minecraft:end_rod", "minecraft:lightning_rod"
    ));

    /** Maximum number of armed traps at once. */
    public int trapMaxArmed = 3;
    /** Traps per round. */
    public int trapsPerRound = 6;
    /** Delay before the first trap. */
    public int trapFirstTicks = 1800;
    /** Ticks between successive traps. */
    public int trapCooldownTicks = 1500;
    /** Presses needed to free oneself from a trap. */
    public int trapPresses = 3;
    /** Damage of a trap. */
    public float trapDamage = 2.0f;
    /** Noise radius of a sprung trap. */
    public double trapNoise = 48.0;

    /** Flashlight charge in ticks. */
    public int flashlightChargeTicks = 12000;

    /** Global sanity-loss scale. */
    public float sanityLossScale = 1.0f;

    /** Upper bound of the objective-phase menace meter. */
    public float objectiveMenaceMax = 60.0f;

    public int wardCheckEveryTicks = 900;
    public int wardLurkTicks = 100;

    public int generatorAmbushTicks = 1800;
    public int generatorPostEveryTicks = 500;
    public int generatorLurkTicks = 140;

    public double exitPassChancePerStep = 0.07;
    public int exitPassGapTicks = 900;

    /** Chance to check a remembered spot. */
    public double memoryCheckChance = 0.5;
    /** Minimum ticks between re-checks. */
    public int recheckTicks = 900;
    public double nearbyCatchChance = 0.5;
    /** Sweep tuning: hides checked per stop, chance to check a hide, stair bias. */
    public int sweepHideChecks = 3;
    public double sweepHideCheckChance = 0.6;
    public double sweepStairBias = 2.0;

    /** Wreck events per round and their timing. */
    public int wrecksPerRound = 2;
    public int wreckFirstTicks = 2400;
    public int wreckGapTicks = 3000;
    /** Fire alarms per round, how long shutters stay shut, shutters per alarm. */
    public int fireAlarmsPerRound = 2;
    public int fireShutTicks = 1200;
    public int fireShuttersPerAlarm = 4;
    /** Verbose server log. */
    public boolean debug = false;

    /** File-format version; {@link #load} resets fields whose defaults changed in newer versions. */
    public int configVersion = 0;
    /**
     * Files whose configVersion is below this are migrated in load() and then saved with this
     * version.
     */
    private static final int CURRENT = 3;

    /**
     * Pretty printing keeps the rewritten file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public class_238 bounds() {
        // Max + 1 because both bounds are inclusive cells. For example, boundsMax {120, 16, 120}
        // ends the volume at 121, 17, 121, so cell 120 is still inside.
        return new class_238(boundsMin[0], boundsMin[1], boundsMin[2], boundsMax[0] + 1, boundsMax[1] + 1, boundsMax[2] + 1);
    }

    /** Loads the config file, creating it with defaults when absent. */
    public static ManiacConfig load() {
        // One shared file in the Fabric config directory. Only its existence is checked here; it
        // is created by the write below.
        Path path = FabricLoader.getInstance().getConfigDir().resolve("jalvifen-maniac.json");
        // Defaults stay in place when the file is absent, empty or unreadable.
        ManiacConfig cfg = new ManiacConfig();
        if (Files.exists(path)) {
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson fills an instance made by the no-arg constructor, so keys missing from the
                // file keep their field defaults. An empty file yields null.
                ManiacConfig loaded = GSON.fromJson(in, ManiacConfig.class);
                if (loaded != null) cfg = loaded;
            } catch (IOException | RuntimeException e) {
                // On a read error the defaults are returned without writing, so a broken file is
                // left on disk untouched for the user to repair.
                JalvifenManiac.LOGGER.error("Cannot read {}, using defaults", path, e);
                return cfg;
            }
        }
        // migrations: bring older files up to CURRENT, then rewrite the file
        if (cfg.configVersion < CURRENT) {
            ManiacConfig fresh = new ManiacConfig();
            // Only files older than version 2 also get the walk and sprint noise levels reset.
            if (cfg.configVersion < 2) {
                cfg.noiseWalk = fresh.noiseWalk;
                cfg.noiseSprint = fresh.noiseSprint;
            }
            // These four are reset for every file below CURRENT, including version 2 files. Any
            // user edits to them are lost once.
            cfg.wreckFirstTicks = fresh.wreckFirstTicks;
            cfg.wreckGapTicks = fresh.wreckGapTicks;
            cfg.fireAlarmsPerRound = fresh.fireAlarmsPerRound;
            cfg.fireShutTicks = fresh.fireShutTicks;
            // Bumping the version means the resets above run only once per file.
            cfg.configVersion = CURRENT;
        }
        // The file is rewritten on every successful load. This creates it on first start and adds
        // newly introduced fields with their defaults.
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, out);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.warn("Cannot write {}", path, e);
        }
        return cfg;
    }
}
