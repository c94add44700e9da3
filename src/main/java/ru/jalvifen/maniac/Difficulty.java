/*
 * Holds the lobby's difficulty level and full-darkness flag as static state shared by the whole
 * server. The choice is changed through two chat commands or lobby screen actions, saved to a JSON
 * file in the config directory, and pushed to clients that accept the lobby settings payload. When
 * a round starts, apply copies the choice into round fields and rescales the round's ManiacConfig
 * through per-level tables indexed by Level ordinal. escape, announce and log then read that
 * frozen level until clearRound drops it. A tick check shortly after each join resends the
 * settings or prints them in chat.
 */
package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Lobby difficulty and the separate "full darkness" mode. The chosen level scales the
 * round's config through a factor table and is frozen for the round when it starts.
 */
public final class Difficulty {

    /**
     * Shared by announce, choose and current, so the darkness mode reads the same in every
     * message.
     */
    public static final String DARKNESS_TITLE = "Полная темнота";
    public static final String DARKNESS_LINE = "Электрощит мёртв, света не будет. Ставню поднимет аккумулятор щитка";

    /**
     * Each table below is indexed by ordinal(), so these four constants must stay in this order.
     * Adding a level means extending every table and ESCAPE, or apply and escape would index past
     * the end.
     */
    public enum Level {
        EASY("easy", "Лёгкая", "Медленнее, хуже видит и слышит, быстрее бросает погоню; вырваться легче", class_124.field_1060),
        NORMAL("normal", "Обычная", "Как задумано: маньяк в полную силу", class_124.field_1068),
        HARD("hard", "Сложная", "Быстрее, зорче, слышит дальше и дольше гонится; больше капканов", class_124.field_1065),
        HARDCORE("hardcore", "Хардкор", "Ещё злее, чем на «Сложной», а вырваться от него труднее всего", class_124.field_1061);

        /**
         * The same id is used as the command literal, the suffix of a lobby action, the value sent
         * in LobbySettings and the value stored in the saved file.
         */
        public final String id;
        public final String title;
        /** One short line describing the level. */
        public final String line;
        /**
         * Formatting applied together with a second fixed format wherever the level title is shown
         * in chat.
         */
        final class_124 chat;

        Level(String id, String title, String line, class_124 chat) {
            this.id = id;
            this.title = title;
            this.line = line;
            this.chat = chat;
        }

        /**
         * Linear, case-sensitive match on id. It returns null for an unknown or null id, and
         * callers either ignore the request or fall back to NORMAL.
         */
        public static Level byId(String id) {
            for (Level l : values()) {
                if (l.id.equals(id)) return l;
            }
            return null;
        }
    }

    // ----- 0 easy, 1 normal, 2 hard, 3 hardcore -------------------------------------

    private static final double[] PACE = {0.95, 1.0, 1.05, 1.08};
    /**
     * Chase speed is scaled and then offset, as in base × CHASE_MUL + CHASE_ADD. A base of 1.0
     * gives 0.9 on easy, 1.08 on hard and 1.15 on hardcore.
     */
    private static final double[] CHASE_MUL = {0.9, 1.0, 1.0, 1.0};
    private static final double[] CHASE_ADD = {0.0, 0.0, 0.08, 0.15};
    private static final double[] SIGHT = {0.80, 1.0, 1.15, 1.30};
    private static final double[] HEARING = {0.80, 1.0, 1.20, 1.40};
    private static final double[] DETECT = {0.75, 1.0, 1.35, 1.70};
    private static final double[] FORGET = {1.40, 1.0, 0.70, 0.50};
    private static final double[] INTUITION = {0.5, 1.0, 1.5, 2.0};
    private static final double[] LOST_SIGHT = {0.75, 1.0, 1.30, 1.60};
    private static final double[] CHASE_LENGTH = {0.70, 1.0, 1.40, 2.0};
    private static final double[] ATTACK_COOLDOWN = {1.20, 1.0, 0.90, 0.80};
    private static final double[] VANISH = {1.5, 1.0, 0.6, 0.4};
    private static final double[] STUN = {1.25, 1.0, 0.8, 0.65};
    private static final double[] WAKE = {1.5, 1.0, 0.75, 0.5};
    private static final double[] CHECKS = {0.75, 1.0, 1.25, 1.5};
    private static final double[] TRAPS = {0.5, 1.0, 1.5, 2.0};
    private static final double[] TRAP_PACE = {1.5, 1.0, 0.75, 0.5};
    /**
     * This table and the other int tables (SWEEP_HIDES, WRECKS, FIRE_ALARMS) are added to counts
     * rather than multiplied, as are the points in OBJECTIVE_MENACE.
     */
    private static final int[] TRAPS_ARMED = {-1, 0, 1, 2};
    private static final double[] HINTS = {1.5, 1.0, 0.75, 0.5};
    private static final double[] LEVER = {0.72, 1.0, 1.20, 1.40};
    private static final double[] FAULT = {0.5, 1.0, 1.3, 1.6};
    private static final double[] BLACKOUTS = {1.25, 1.0, 0.85, 0.7};
    /**
     * Unlike the other tables, NORMAL is not 1.0 here, and apply uses it before the early return
     * for NORMAL. The base charge is therefore cut on every level except easy.
     */
    private static final double[] BATTERY = {1.0, 0.7, 0.5, 0.4};
    private static final double[] NERVE = {0.75, 1.0, 1.25, 1.5};
    private static final double[] OBJECTIVE_MENACE = {-15, 0, 10, 20};
    private static final double[] WATCH_GAPS = {1.5, 1.0, 0.75, 0.55};
    private static final double[] LURK = {0.6, 1.0, 1.35, 1.7};
    private static final double[] AMBUSH = {0.5, 1.0, 1.35, 1.7};
    private static final double[] WATCH = {0.6, 1.0, 1.35, 1.75};
    private static final int[] SWEEP_HIDES = {-2, 0, 1, 2};
    private static final double[] STAIR_BIAS = {0.5, 1.0, 1.25, 1.5};
    private static final int[] WRECKS = {-1, 0, 1, 2};
    private static final int[] FIRE_ALARMS = {0, 0, 1, 1};

    /** Escape tuning for one level. */
    public record Escape(int sweep, int zone, float kick, float spread, float slip, int chainHits, int chainMiss,
            int rescueTicks) {
    }

    /**
     * One entry per level in Level order, read only through escape().
     */
    private static final Escape[] ESCAPE = {
            new Escape(24, 3, 0.145f, 0.060f, 0.08f, 8, 1, 60),
            new Escape(21, 3, 0.120f, 0.050f, 0.12f, 11, 1, 80),
            new Escape(19, 2, 0.105f, 0.045f, 0.15f, 14, 2, 100),
            new Escape(17, 2, 0.090f, 0.040f, 0.18f, 17, 2, 120)
    };

    /**
     * Minimum gap, in server ticks, between two choices by the same player. Requests from the
     * console skip it.
     */
    private static final int CHANGE_COOLDOWN_TICKS = 20;

    /** How long after joining before the player is synced or shown the chat hint. */
    private static final int JOIN_CHECK_TICKS = 60;

    // ───────── state ─────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The current lobby choice. It is static, so all players share one setting, and it persists
     * until the next change or load.
     */
    private static Level selected = Level.NORMAL;
    private static boolean darkness;

    /** Frozen at round start: changing the selection mid-round does not affect the running round. */
    private static Level roundLevel;
    /**
     * Null and false outside a round. Readers fall back to the lobby selection while roundLevel is
     * null.
     */
    private static boolean roundDark;

    /**
     * Keyed by player UUID. lastChange stores the tick of the last accepted request. joined stores
     * the tick of the join, waiting for the delayed check.
     */
    private static final Map<UUID, Integer> lastChange = new HashMap<>();
    private static final Map<UUID, Integer> joined = new HashMap<>();

    private Difficulty() {
    }

    public static Level selected() {
        return selected;
    }

    public static boolean darkness() {
        return darkness;
    }

    /**
     * Outside a round this reflects the lobby selection, so log and the lobby can show escape
     * tuning before a round is frozen.
     */
    public static Escape escape() {
        return ESCAPE[(roundLevel != null ? roundLevel : selected).ordinal()];
    }

    /**
     * Only the frozen round flag. Toggling darkness in the lobby does not change this until the
     * next apply.
     */
    public static boolean darkRound() {
        return roundDark;
    }

    static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(Difficulty::load);
        ServerTickEvents.END_SERVER_TICK.register(Difficulty::tick);

        // The immediate sync goes out only if the channel is already usable. The join tick is kept
        // so tick can try again after JOIN_CHECK_TICKS.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            joined.put(handler.method_32311().method_5667(), server.method_3780());
            sync(handler.method_32311());
        });
        // Both maps are cleared for the leaving player, so they hold only online players and the
        // cooldown restarts on rejoin.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            joined.remove(handler.method_32311().method_5667());
            lastChange.remove(handler.method_32311().method_5667());
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> registerCommands(dispatcher));
    }

    // ───────── round lifecycle ─────────

    /**
     * Freezes the selection for the round and scales the round's config by the selected
     * level, clamping each value. Normal only adjusts battery and hint cadence.
     */
    static void apply(ManiacConfig config) {
        // Both flags are captured before any early return, so a NORMAL round is frozen too.
        roundLevel = selected;
        roundDark = darkness;

        int i = selected.ordinal();

        // Battery is scaled and then kept within 1200..72000. Example on NORMAL: 6000 × 0.7 =
        // 4200. On EASY the factor is 1.0, so only the bounds can change it.
        config.flashlightChargeTicks = class_3532.method_15340(
                (int) Math.round(config.flashlightChargeTicks * BATTERY[i]), 1200, 72000);
        // Hints are raised to at least 2400 on every level before any level scaling. On HARD that
        // floor becomes 2400 × 0.75 = 1800 further down.
        config.directorHintTicks = Math.max(config.directorHintTicks, 2400);

        if (darkness) {
            // Full darkness replaces the revolving blackouts.
            config.blackouts = false;
            // Set to zero here, the ambush stays zero, because the scaling further down keeps
            // values at or below zero as 0.
            config.generatorAmbushTicks = 0;
        }

        // Everything below is skipped for NORMAL, which keeps the config's own values apart from
        // battery, hints and darkness.
        if (selected == Level.NORMAL) return;

        config.patrolSpeed = clamp(config.patrolSpeed * PACE[i], 0.40, 1.00);
        config.investigateSpeed = clamp(config.investigateSpeed * PACE[i], 0.50, 1.10);
        config.chaseSpeed = clamp(config.chaseSpeed * CHASE_MUL[i] + CHASE_ADD[i], 0.70, 1.30);
        config.sightRange = clamp(config.sightRange * SIGHT[i], 8, 40);
        // This has to follow the sight range scaling. The sneaking range is capped by the
        // already-scaled sightRange, which is at least 8, so the upper bound never falls below the
        // lower bound of 4.
        config.sightRangeSneaking = clamp(config.sightRangeSneaking * SIGHT[i], 4, config.sightRange);
        config.noiseMaxRange = clamp(config.noiseMaxRange * HEARING[i], 10, 48);
        config.detectRate = (float) clamp(config.detectRate * DETECT[i], 0.005, 0.100);
        config.forgetRate = (float) clamp(config.forgetRate * FORGET[i], 0.001, 0.030);
        // ticks rounds value × factor and keeps it within min..max. Example: chaseMaxTicks 600 on
        // HARD gives 600 × 1.40 = 840, which is inside 200..1600.
        config.intuitionTicks = ticks(config.intuitionTicks, INTUITION[i], 4, 40);
        config.lostSightTicks = ticks(config.lostSightTicks, LOST_SIGHT[i], 30, 240);
        config.chaseMaxTicks = ticks(config.chaseMaxTicks, CHASE_LENGTH[i], 200, 1600);
        config.attackCooldownTicks = ticks(config.attackCooldownTicks, ATTACK_COOLDOWN[i], 20, 120);
        config.vanishTicks = ticks(config.vanishTicks, VANISH[i], 160, 1500);
        config.axeStunTicks = ticks(config.axeStunTicks, STUN[i], 30, 160);
        config.shoveStunTicks = ticks(config.shoveStunTicks, STUN[i], 6, 40);
        config.wakeDelayTicks = ticks(config.wakeDelayTicks, WAKE[i], 60, 1200);
        config.checkChanceHeard = clamp(config.checkChanceHeard * CHECKS[i], 0.0, 0.90);
        config.searchCheckChance = clamp(config.searchCheckChance * CHECKS[i], 0.0, 0.90);
        // The int helper is reused for a count. Example: 6 traps on EASY gives 3, and 0 stays 0 on
        // every level.
        config.trapsPerRound = ticks(config.trapsPerRound, TRAPS[i], 0, 24);
        // Additive. Base 3 gives 2 on easy and 5 on hardcore, always kept within 0..8.
        config.trapMaxArmed = class_3532.method_15340(config.trapMaxArmed + TRAPS_ARMED[i], 0, 8);
        config.trapFirstTicks = ticks(config.trapFirstTicks, TRAP_PACE[i], 300, 6000);
        config.trapCooldownTicks = ticks(config.trapCooldownTicks, TRAP_PACE[i], 600, 4000);
        config.directorHintTicks = ticks(config.directorHintTicks, HINTS[i], 1200, 7200);
        config.leverSeconds = (float) clamp(config.leverSeconds * LEVER[i], 0.5, 8.0);
        config.panelFaultChance = (float) clamp(config.panelFaultChance * FAULT[i], 0.0, 0.9);
        // Both blackout values are {min, max} pairs rescaled by range, even when darkness has
        // turned blackouts off.
        config.firstBlackoutTicks = range(config.firstBlackoutTicks, BLACKOUTS[i]);
        config.blackoutEveryTicks = range(config.blackoutEveryTicks, BLACKOUTS[i]);
        config.sanityLossScale = (float) clamp(config.sanityLossScale * NERVE[i], 0.25, 3.0);
        // Adds points instead of scaling. Base 50 gives 35 on easy and 70 on hardcore, kept within
        // 0..100.
        config.objectiveMenaceMax = (float) clamp(config.objectiveMenaceMax + OBJECTIVE_MENACE[i], 0, 100);
        // A zero or negative interval is kept as 0, so a disabled ward check stays off instead of
        // being raised to the 200 minimum.
        config.wardCheckEveryTicks = config.wardCheckEveryTicks <= 0 ? 0
                : ticks(config.wardCheckEveryTicks, WATCH_GAPS[i], 200, 3000);
        config.generatorPostEveryTicks = ticks(config.generatorPostEveryTicks, WATCH_GAPS[i], 200, 2000);
        config.exitPassGapTicks = ticks(config.exitPassGapTicks, WATCH_GAPS[i], 200, 3000);
        config.recheckTicks = ticks(config.recheckTicks, WATCH_GAPS[i], 200, 3000);
        config.wardLurkTicks = ticks(config.wardLurkTicks, LURK[i], 20, 400);
        config.generatorLurkTicks = ticks(config.generatorLurkTicks, LURK[i], 20, 400);
        config.generatorAmbushTicks = config.generatorAmbushTicks <= 0 ? 0
                : ticks(config.generatorAmbushTicks, AMBUSH[i], 200, 6000);
        config.exitPassChancePerStep = clamp(config.exitPassChancePerStep * WATCH[i], 0.0, 0.20);
        config.memoryCheckChance = clamp(config.memoryCheckChance * WATCH[i], 0.0, 1.0);
        config.nearbyCatchChance = clamp(config.nearbyCatchChance * CHECKS[i], 0.0, 0.90);
        config.sweepHideCheckChance = clamp(config.sweepHideCheckChance * CHECKS[i], 0.0, 0.90);
        // Same guard as the ward check. Disabled stays 0, and an enabled count never drops below
        // 1, even on easy with −2.
        config.sweepHideChecks = config.sweepHideChecks <= 0 ? 0
                : class_3532.method_15340(config.sweepHideChecks + SWEEP_HIDES[i], 1, 6);
        config.sweepStairBias = clamp(config.sweepStairBias * STAIR_BIAS[i], 0.0, 4.0);
        config.wrecksPerRound = config.wrecksPerRound <= 0 ? 0
                : class_3532.method_15340(config.wrecksPerRound + WRECKS[i], 1, 8);
        // Easy and normal add nothing here, so an enabled count changes only on hard and hardcore,
        // by one.
        config.fireAlarmsPerRound = config.fireAlarmsPerRound <= 0 ? 0
                : class_3532.method_15340(config.fireAlarmsPerRound + FIRE_ALARMS[i], 1, 4);
    }

    /** Drops the round's frozen settings. */
    static void clearRound() {
        // Called when the server starts, through load. Until the next apply, readers go back to
        // the lobby selection.
        roundLevel = null;
        roundDark = false;
    }

    /** Logs every resolved value on one line. */
    static void log(ManiacConfig config, Object night) {
        // Values are read after apply has run. escape() contributes the record's own toString
        // form.
        String values = String.join(" ",
                "patrol=" + r(config.patrolSpeed),
                "investigate=" + r(config.investigateSpeed),
                "chase=" + r(config.chaseSpeed),
                "sight=" + r(config.sightRange) + "/" + r(config.sightRangeSneaking),
                "hearing=" + r(config.noiseMaxRange),
                "detect=" + r(config.detectRate),
                "forget=" + r(config.forgetRate),
                "intuition=" + config.intuitionTicks,
                "lostSight=" + config.lostSightTicks,
                "chaseMax=" + config.chaseMaxTicks,
                "cooldown=" + config.attackCooldownTicks,
                "escape=" + escape(),
                "vanish=" + config.vanishTicks,
                "stun=" + config.axeStunTicks + "/" + config.shoveStunTicks,
                "wake=" + config.wakeDelayTicks,
                "checks=" + r(config.checkChanceHeard) + "/" + r(config.searchCheckChance),
                "traps=" + config.trapsPerRound + "/" + config.trapMaxArmed,
                "trapTicks=" + config.trapFirstTicks + "/" + config.trapCooldownTicks,
                "hint=" + config.directorHintTicks,
                "panel=" + r(config.leverSeconds) + "s/" + r(config.panelFaultChance),
                "blackouts=" + config.blackouts,
                "firstCut=" + Arrays.toString(config.firstBlackoutTicks),
                "cutEvery=" + Arrays.toString(config.blackoutEveryTicks),
                "battery=" + config.flashlightChargeTicks,
                "nerve=" + r(config.sanityLossScale),
                "objectives<" + r(config.objectiveMenaceMax),
                "ward=" + config.wardCheckEveryTicks + "/" + config.wardLurkTicks,
                "generator=" + config.generatorAmbushTicks + "/" + config.generatorPostEveryTicks
                        + "/" + config.generatorLurkTicks,
                "exitPass=" + r(config.exitPassChancePerStep) + "/" + config.exitPassGapTicks,
                "memory=" + r(config.memoryCheckChance),
                "recheck=" + config.recheckTicks,
                "nearbyCatch=" + r(config.nearbyCatchChance),
                "sweepHides=" + config.sweepHideChecks + "/" + r(config.sweepHideCheckChance),
                "stairBias=" + r(config.sweepStairBias),
                "wrecks=" + config.wrecksPerRound + "/" + config.wreckFirstTicks
                        + "/" + config.wreckGapTicks,
                "fire=" + config.fireAlarmsPerRound + "x" + config.fireShuttersPerAlarm
                        + "/" + config.fireShutTicks
        );
        // roundLevel is printed as null if this runs outside a round.
        JalvifenManiac.LOGGER.info("[difficulty] round {} dark={} night={}: {}",
                roundLevel, roundDark, night, values);
    }

    /** Trailing zeros trimmed so the log stays legible. */
    private static String r(double v) {
        // Fixed three decimals in the root locale, then trailing zeros and a bare dot are
        // stripped. For example, 1.050 becomes "1.05" and 2.000 becomes "2".
        return String.format(Locale.ROOT, "%.3f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Example: 100 × 1.35 rounds to 135 before the bounds are applied.
     */
    private static int ticks(int value, double factor, int min, int max) {
        return class_3532.method_15340((int) Math.round(value * factor), min, max);
    }

    /** @return a {min, max} interval with the ordering invariant enforced after scaling. */
    private static int[] range(int[] bounds, double factor) {
        // The upper end is clamped with lo as its minimum. With a factor of 0.85, {3000, 3200}
        // becomes {2550, 2720}, and any hi that scales below lo is raised to lo.
        int lo = ticks(bounds[0], factor, 600, 24_000);
        int hi = ticks(bounds[1], factor, lo, 24_000);
        return new int[] {lo, hi};
    }

    // ───────── announcement ─────────

    static void announce(class_3222 p) {
        // Falls back to the lobby choice when no round is frozen. The darkness line below,
        // however, depends only on the frozen roundDark.
        Level l = roundLevel != null ? roundLevel : selected;

        p.method_7353(class_2561.method_43470("Сложность: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(l.title).method_27695(l.chat, class_124.field_1067))
                .method_10852(class_2561.method_43470(" — " + l.line).method_27692(class_124.field_1080)), false);

        if (roundDark) {
            p.method_7353(class_2561.method_43470(DARKNESS_TITLE)
                    .method_27695(class_124.field_1079, class_124.field_1067)
                    .method_10852(class_2561.method_43470(" — " + Difficulty.DARKNESS_LINE)
                            .method_27692(class_124.field_1080)), false);
        }
    }

    // ───────── lobby screen ─────────

    public static void onLobbyAction(class_3222 player, String action) {
        // The action runs through the player's command source, so the game-active check and the
        // cooldown apply exactly as they do for the chat commands.
        class_2168 source = player.method_64396().method_9217();
        if (action.startsWith("difficulty:")) {
            // Unknown ids and unrecognised actions are ignored without any reply.
            Level l = Level.byId(action.substring("difficulty:".length()));
            if (l != null) choose(source, l, null);
        } else if (action.equals("dark:on") || action.equals("dark:off")) {
            choose(source, null, action.equals("dark:on"));
        }
    }

    /**
     * Called with either a level or a dark flag. If both were given, only the level would be
     * applied. Returns 1 when the choice changed and 0 otherwise, which is the command's result.
     */
    private static int choose(class_2168 source, Level level, Boolean dark) {
        MinecraftServer server = source.method_9211();
        if (ManiacManager.gameActive(server)) {
            source.method_9213(class_2561.method_43470("Сложность выбирают в лобби — дождитесь конца раунда"));
            return 0;
        }

        class_3222 player = source.method_44023();
        int now = server.method_3780();
        if (player != null) {
            Integer last = lastChange.get(player.method_5667());
            // Example: a request at tick 100 followed by one at tick 115 is refused, since 15 <
            // 20. The stamp is updated before the no-change check, so a repeat of the same choice
            // also restarts the cooldown.
            if (last != null && now - last < CHANGE_COOLDOWN_TICKS) {
                source.method_9213(class_2561.method_43470("Не так часто"));
                return 0;
            }
            lastChange.put(player.method_5667(), now);
        }

        // Picking the value that is already set counts as no change. The sender just sees the
        // current settings, with no broadcast or save.
        boolean changed = (level != null && level != selected) || (dark != null && dark != darkness);
        if (!changed) {
            source.method_9226(Difficulty::current, false);
            return 0;
        }

        // The console and other sources without a player are credited with a fixed label.
        String who = player != null ? player.method_5820() : "Сервер";
        class_5250 news = class_2561.method_43470(who).method_27692(class_124.field_1068);
        if (level != null) {
            selected = level;
            news.method_10852(class_2561.method_43470(" выбрал сложность: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(level.title).method_27695(level.chat, class_124.field_1067));
        } else {
            darkness = dark;
            news.method_10852(class_2561.method_43470(dark ? " включил режим " : " выключил режим ")
                            .method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470("«" + DARKNESS_TITLE + "»")
                            .method_27695(dark ? class_124.field_1079 : class_124.field_1080, class_124.field_1067));
        }

        // Saved before the broadcast. A write failure is only logged, and the in-memory choice
        // still takes effect.
        save();
        server.method_3760().method_43514(news, false);
        JalvifenManiac.LOGGER.info("[difficulty] {} set {} dark={}", who, selected, darkness);

        // Every online player is resent the full settings, so lobby screens stay in step with the
        // choice.
        for (class_3222 p : server.method_3760().method_14571()) sync(p);
        return 1;
    }

    /**
     * Built on each call, so the feedback supplier always shows the state at the moment of
     * sending.
     */
    private static class_2561 current() {
        return class_2561.method_43470("Сложность: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(selected.title).method_27695(selected.chat, class_124.field_1067))
                .method_10852(class_2561.method_43470(" · " + DARKNESS_TITLE.toLowerCase(Locale.ROOT)
                        + ": " + (darkness ? "вкл" : "выкл")).method_27692(class_124.field_1080));
    }

    private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> difficulty = class_2170.method_9247("psihdifficulty")
                .executes(ctx -> {
                    ctx.getSource().method_9226(Difficulty::current, false);
                    return 1;
                });
        // Each level's id becomes a literal subcommand. The lambda captures that iteration's
        // level.
        for (Level l : Level.values()) {
            difficulty.then(class_2170.method_9247(l.id).executes(ctx -> choose(ctx.getSource(), l, null)));
        }
        dispatcher.register(difficulty);

        // Both commands print the current settings when given no argument.
        dispatcher.register(class_2170.method_9247("psihdark")
                .executes(ctx -> {
                    ctx.getSource().method_9226(Difficulty::current, false);
                    return 1;
                })
                .then(class_2170.method_9247("on").executes(ctx -> choose(ctx.getSource(), null, true)))
                .then(class_2170.method_9247("off").executes(ctx -> choose(ctx.getSource(), null, false))));
    }

    // ───────── join check ─────────

    private static void tick(MinecraftServer server) {
        // Fast exit on most ticks, when nobody is waiting for the join check.
        if (joined.isEmpty()) return;
        int now = server.method_3780();

        Iterator<Map.Entry<UUID, Integer>> it = joined.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            if (now - e.getValue() < JOIN_CHECK_TICKS) continue;
            // Each entry is removed once its delay has passed, whatever follows, so each join is
            // checked only once.
            it.remove();

            class_3222 p = server.method_3760().method_14602(e.getKey());
            // A player who is no longer online is simply dropped.
            if (p == null) continue;

            if (ServerPlayNetworking.canSend(p, PsihNet.LobbySettings.TYPE)) {
                sync(p);
                continue;
            }

            // Clients without the mod's channel get the settings and commands in chat instead.
            if (!ManiacManager.gameActive(server)) {
                // The hint is shown only in the lobby, because changes are refused during a game
                // anyway.
                p.method_7353(current().method_27661().method_10852(class_2561.method_43470(
                        ". Сменить в лобби: /psihdifficulty easy|normal|hard|hardcore, /psihdark on|off")
                        .method_27692(class_124.field_1063)), false);
            }
        }
    }

    /**
     * Sends nothing if the client has not registered the payload type. For those players, the chat
     * hint in tick is the fallback.
     */
    private static void sync(class_3222 p) {
        if (ServerPlayNetworking.canSend(p, PsihNet.LobbySettings.TYPE)) {
            ServerPlayNetworking.send(p, new PsihNet.LobbySettings(selected.id, darkness));
        }
    }

    // ───────── persistence ─────────

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("jalvifen-difficulty.json");
    }

    /**
     * Gson fills a fresh instance, so a file without a difficulty field keeps the NORMAL id from
     * the field initializer.
     */
    private static final class Saved {
        String difficulty = Level.NORMAL.id;
        boolean darkness;
    }

    private static void load(MinecraftServer server) {
        // Any frozen round state is cleared before reading. A missing file leaves the current
        // selection, which is NORMAL and off on a fresh start.
        clearRound();
        if (!Files.exists(file())) return;
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            Saved s = GSON.fromJson(reader, Saved.class);
            // Gson returns null for an empty file, and the current selection is kept.
            if (s == null) return;
            Level l = Level.byId(s.difficulty);
            // An unknown or misspelled id falls back to NORMAL instead of failing.
            selected = l != null ? l : Level.NORMAL;
            darkness = s.darkness;
            JalvifenManiac.LOGGER.info("[difficulty] loaded {} dark={}", selected, darkness);
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.error("[difficulty] cannot read {}", file(), e);
        }
    }

    private static void save() {
        Saved s = new Saved();
        s.difficulty = selected.id;
        s.darkness = darkness;
        // The whole file is rewritten with just the two lobby fields. Round state is never stored.
        try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            GSON.toJson(s, w);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.warn("[difficulty] cannot write {}", file(), e);
        }
    }
}
