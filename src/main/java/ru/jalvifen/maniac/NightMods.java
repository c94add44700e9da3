/*
 * Picks one or two night modifiers for each round and runs the round on a changed copy of the
 * shared config. `roll` fires once per round number. It first restores the previous base config,
 * then draws modifiers from a pool with last night's picks removed, installs a modified copy
 * through `apply`, announces the night and may move the start point. `tick` undoes everything once
 * the game stops and, while the game runs, handles the delayed power cut and storm strikes.
 * `active`, `base`, `last`, `rolledRound`, `startedAt` and `forced` are static state shared by all
 * of these steps.
 */
package ru.jalvifen.maniac;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.server.MinecraftServer;

/**
 * Режимы ночи: в начале каждого раунда выпадает один случайный режим,
 * иногда второй, и на время раунда конфиг подменяется изменённой копией.
 *
 * <ul>
 *   <li>режимы прошлой ночи в следующей не выпадают;
 *   <li>с вероятностью {@value #SECOND_CHANCE} добавляется второй режим;
 *   <li>второй режим не берётся в пару из {@link #CLASH};
 *   <li>при {@link Difficulty#darkness()} {@link Mod#DARK} и {@link Mod#FLICKER} не выпадают.
 * </ul>
 */
public final class NightMods {
    private NightMods() {}

    /**
     * The constant names are sent to clients by `wire` and parsed by the command through
     * `valueOf`, so renaming a constant changes both. `title` and `line` appear only in chat
     * announcements.
     */
    public enum Mod {
        STORM ("ГРОЗА",             "Гром глушит ваши шаги — и его тоже"),
        DARK  ("ОБЕСТОЧЕНО",        "Света нет с самого начала, щиток заедает"),
        AWAKE ("ОН НЕ СПИТ",        "Пациент уже на ногах, зато видит хуже"),
        SILENCE("МЁРТВАЯ ТИШИНА",   "Любой звук слышен в полтора раза дальше"),
        TRAPS ("КАПКАНЫ",           "Он расставил капканы по всему корпусу"),
        FLICKER("ПЕРЕБОИ",          "Свет гаснет каждые пару минут"),
        HUNGRY("ГОЛОДНЫЙ",          "Он быстрее и дольше не отстаёт"),
        APART ("РОЗНЬ",             "Смена началась в разных крыльях"),
        ROUNDS("НОЧНОЙ ОБХОД",      "Он начинает не в своей палате");

        public final String title;
        public final String line;
        Mod(String title, String line) { this.title = title; this.line = line; }
    }

    /** Пары режимов, которые не выпадают вместе. */
    private static final List<Set<Mod>> CLASH = List.of(
        EnumSet.of(Mod.DARK, Mod.FLICKER),
        EnumSet.of(Mod.AWAKE, Mod.ROUNDS),
        EnumSet.of(Mod.APART, Mod.ROUNDS),
        EnumSet.of(Mod.STORM, Mod.SILENCE),
        EnumSet.of(Mod.AWAKE, Mod.HUNGRY));

    /**
     * Compared against a random draw in `roll`. A forced night skips this draw entirely.
     */
    private static final double SECOND_CHANCE = 0.4;

    /**
     * Used only to deep-copy the config in `apply` by a JSON round trip.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /** Режимы текущей ночи. */
    private static final List<Mod> active = new ArrayList<>();
    /**
     * Holds only the previous rolled night, forced ones included. `tick` does not clear it when a
     * game ends, so the exclusion carries into the next game.
     */
    private static final Set<Mod> last = EnumSet.noneOf(Mod.class);

    /** Снимок конфига до правок ночи — {@link #restore} возвращает его. */
    private static ManiacConfig base;

    /**
     * `Integer.MIN_VALUE` marks that nothing has been rolled, so the next call always rolls.
     * `tick` resets it when the game stops.
     */
    private static int rolledRound = Integer.MIN_VALUE;
    /**
     * Server tick at which the current night was rolled. `tick` counts its 40-tick power-cut delay
     * from here.
     */
    private static long startedAt = -1;
    /**
     * Together with `base`, lets the stop cleanup in `tick` run once rather than on every idle
     * tick.
     */
    private static boolean wasActive;

    /** {@code /psihnight STORM,TRAPS} — заказать ночь; {@code RANDOM} — вернуть случайный выбор. */
    private static List<Mod> forced = List.of();

    /**
     * An unknown name aborts with an error and leaves `forced` unchanged. `RANDOM` stores an empty
     * list, which means random. A forced list ignores last-night exclusion, the darkness filter
     * and `CLASH`, and duplicates are kept.
     */
    static void registerCommand() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
            dispatcher.register(net.minecraft.class_2170.method_9247("psihnight")
                .requires(net.minecraft.class_2170.method_71774(net.minecraft.class_2170.field_31839))
                .then(net.minecraft.class_2170.method_9244("mods", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        String arg = StringArgumentType.getString(ctx, "mods").trim().toUpperCase(java.util.Locale.ROOT);
                        List<Mod> mods = new java.util.ArrayList<>();
                        if (!arg.equals("RANDOM")) {
                            // For example, `storm, traps` becomes `STORM, TRAPS` after
                            // upper-casing and splits into `STORM` and `TRAPS`. The first name
                            // listed becomes the first modifier.
                            for (String n : arg.split("[,\\s]+")) {
                                try { mods.add(Mod.valueOf(n)); }
                                catch (IllegalArgumentException e) {
                                    ctx.getSource().method_9213(net.minecraft.class_2561.method_43470(
                                        "Нет такого: " + n + ". Есть: " + Arrays.toString(Mod.values())));
                                    return 0;
                                }
                            }
                        }
                        // Consumed by the next `roll`, which resets it to empty.
                        forced = List.copyOf(mods);
                        ctx.getSource().method_9226(() -> net.minecraft.class_2561.method_43470(
                            "Следующая ночь: " + (forced.isEmpty() ? "случайная" : forced)), true);
                        return 1;
                    }))));
    }

    public static boolean has(Mod m) { return active.contains(m); }

    /** Имена активных режимов через запятую — для клиента. */
    public static String wire() {
        // For example, active `[STORM, TRAPS]` gives `STORM,TRAPS`, and no modifiers gives an
        // empty string.
        return String.join(",", active.stream().map(Enum::name).toList());
    }

    /** Бросает режимы один раз за раунд. Возвращает точку старта. */
    static net.minecraft.class_243 roll(MinecraftServer server, net.minecraft.class_243 spawn) {
        // Returns before touching `rolledRound`, so the roll still happens on the first call after
        // the game becomes active.
        if (!ManiacManager.gameActive(server)) return spawn;
        int round = round(server);
        // roll may be called several times per round, but only the first call for a new round
        // number rolls. Without the objective the round is always 0, so only one night is rolled
        // per game.
        if (round == rolledRound) return spawn;
        rolledRound = round;

        // Must precede `apply`, so that the `base` captured there is the unmodified config and not
        // last night's copy.
        restore();
        active.clear();
        net.minecraft.class_5819 random = server.method_30002().method_8409();
        List<Mod> pool = new ArrayList<>(List.of(Mod.values()));
        pool.removeIf(last::contains);
        // Example: 9 modifiers, last night `{STORM, TRAPS}` and darkness on leave a pool of 9 − 2
        // − 2 = 5.
        if (Difficulty.darkness()) pool.removeIf(m -> m == Mod.DARK || m == Mod.FLICKER);

        Mod first = forced.isEmpty() ? pool.get(random.method_43048(pool.size())) : forced.get(0);
        active.add(first);
        // Consuming `forced` here makes the following round random again.
        if (!forced.isEmpty()) { active.addAll(forced.subList(1, forced.size())); forced = List.of(); }
        else if (random.method_43058() < SECOND_CHANCE) {
            pool.remove(first);
            // Drops anything paired with `first` in `CLASH`. For example, `first = AWAKE` removes
            // `ROUNDS` and `HUNGRY`.
            pool.removeIf(m -> CLASH.stream().anyMatch(c -> c.contains(m) && c.contains(first)));
            // Filters can empty the pool, and then the night has a single modifier.
            if (!pool.isEmpty()) active.add(pool.get(random.method_43048(pool.size())));
        }
        // Replaced rather than accumulated, so only the immediately previous night is excluded.
        last.clear(); last.addAll(active);
        startedAt = server.method_3780();

        // Runs before `farStart`. If a forced night combines `APART` and `ROUNDS`, `farStart`
        // measures against doctors already teleported by `spread`.
        apply(server);
        JalvifenManiac.LOGGER.info("[night] round {}: {}", round, active);
        announce(server);

        return has(Mod.ROUNDS) ? farStart(server, spawn) : spawn;
    }

    /** Номер раунда из счёта {@code $round} в цели {@code psih}; 0, если его нет. */
    private static int round(MinecraftServer server) {
        // With no `psih` objective, or no `$round` score, the round is 0.
        net.minecraft.class_266 obj = server.method_3845().method_1170("psih");
        if (obj == null) return 0;
        net.minecraft.class_9013 r = server.method_3845()
            .method_55430(net.minecraft.class_9015.method_55422("$round"), obj);
        return r == null ? 0 : r.method_55397();
    }

    private static void apply(MinecraftServer server) {
        base = ManiacManager.config;
        // Копия через Gson, чтобы правки ночи не трогали базовый конфиг.
        ManiacConfig c = GSON.fromJson(GSON.toJson(base), ManiacConfig.class);
        // Difficulty is applied first, so night modifiers scale values that difficulty has already
        // adjusted. For example, a sprint noise of 1.0 under `STORM` becomes 0.6.
        Difficulty.apply(c);
        for (Mod m : active) switch (m) {
            case STORM   -> {
                c.noiseSprint *= 0.6f; c.noiseWalk *= 0.6f; c.noiseLanding *= 0.6f;
                // The stop cleanup in `tick` calls this same world method with the opposite
                // arguments.
                server.method_30002().method_27910(0, 24000, true, true);
            }
            // The fault chance is capped: 0.8 becomes 0.9, not 1.0.
            case DARK    -> { c.leverSeconds *= 1.4f; c.panelFaultChance = Math.min(0.9f, c.panelFaultChance + 0.2f); }
            case AWAKE   -> { c.wakeDelayTicks = 60; c.sightRange *= 0.8; }
            case SILENCE -> { c.noiseMaxRange *= 1.5; c.voiceQuietDb -= 6; }
            case TRAPS   -> { c.trapsPerRound *= 2; c.trapMaxArmed += 2; c.trapFirstTicks = 300; }
            case FLICKER -> { c.firstBlackoutTicks = new int[]{1200, 2400};
                              c.blackoutEveryTicks = new int[]{2400, 4200}; }
            case HUNGRY  -> { c.chaseSpeed += 0.08; c.chaseMaxTicks += 200;
                              // Two thirds of the current value, multiplied first and then
                              // divided; 300 becomes 200.
                              c.vanishTicks = c.vanishTicks * 2 / 3; }
            // Teleports doctors immediately, during `apply`, and not when the round starts later.
            case APART   -> spread(server, c);
            case ROUNDS  -> {}   // ниже, в farStart
        }
        Difficulty.log(c, active);
        ManiacManager.config = c;
    }

    /** Раскидывает докторов по перемешанным стартовым точкам. */
    private static void spread(MinecraftServer server, ManiacConfig c) {
        // Shuffles a copy so the order in the config list is untouched. With no starts, nobody is
        // moved.
        List<int[]> starts = new ArrayList<>(c.doctorStarts);
        if (starts.isEmpty()) return;
        Collections.shuffle(starts, new java.util.Random(server.method_30002().method_8409().method_43055()));
        int i = 0;
        for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
            if (!ManiacManager.isDoctor(p)) continue;
            // Round-robin over the shuffled points: with 2 points and 3 doctors, the indices are
            // 0, 1, 0, so the third doctor shares the first point.
            int[] s = starts.get(i++ % starts.size());
            p.method_48105(server.method_30002(), s[0] + 0.5, s[1], s[2] + 0.5,
                java.util.Set.of(), p.method_36454(), 0, false);
        }
    }

    /** Стартовая точка, самая дальняя от ближайшего доктора; если все ближе 20 блоков — {@code spawn}. */
    private static net.minecraft.class_243 farStart(MinecraftServer server, net.minecraft.class_243 spawn) {
        net.minecraft.class_243 best = spawn;
        // Строгое `>`: при равной дальности остаётся первая точка.
        double bestNear = -1;
        // Example: point A has its nearest doctor at 15 blocks and B at 30, so B wins, and 30 > 20
        // returns B. With no doctors, every distance stays at `Double.MAX_VALUE` and the first
        // point wins. With no points, `bestNear` stays at -1 and `spawn` is returned.
        for (int[] s : ManiacManager.config.doctorStarts) {
            net.minecraft.class_243 at = new net.minecraft.class_243(s[0] + 0.5, s[1], s[2] + 0.5);
            double near = Double.MAX_VALUE;
            for (net.minecraft.class_3222 p :
                    server.method_3760().method_14571())
                if (ManiacManager.isDoctor(p)) near = Math.min(near, p.method_73189().method_1022(at));
            if (near > bestNear) { bestNear = near; best = at; }
        }
        return bestNear > 20.0 ? best : spawn;
    }

    /**
     * Clients that can receive the round event are skipped here. Every other player gets the
     * difficulty notice plus one chat line per active modifier.
     */
    private static void announce(MinecraftServer server) {
        for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
            // Клиенты с каналом получают ночь по сети; остальным — в чат.
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                    .canSend(p, ru.jalvifen.maniac.net.PsihNet.RoundEvent.TYPE)) continue;
            Difficulty.announce(p);
            for (Mod m : active) p.method_7353(net.minecraft.class_2561
                .method_43470("Эта ночь: ")
                .method_27692(net.minecraft.class_124.field_1080)
                .method_10852(net.minecraft.class_2561.method_43470(m.title)
                    .method_27695(net.minecraft.class_124.field_1065, net.minecraft.class_124.field_1067))
                .method_10852(net.minecraft.class_2561.method_43470(" — " + m.line)
                    .method_27692(net.minecraft.class_124.field_1080)), false);
        }
    }

    /** Каждый тик: вне игры откатывает правки ночи, в игре ведёт отключение света и грозу. */
    static void tick(MinecraftServer server) {
        boolean on = ManiacManager.gameActive(server);
        if (!on) {
            // Runs on the first idle tick after a game. Afterwards `wasActive` is false and `base`
            // is null, so it does not repeat. The world call runs even when `STORM` was not
            // active.
            if (wasActive || base != null) { restore(); active.clear(); rolledRound = Integer.MIN_VALUE;
                server.method_30002().method_27910(24000, 0, false, false); }
            wasActive = false; return;
        }
        wasActive = true;
        long now = server.method_3780();
        net.minecraft.class_3218 level = server.method_30002();

        // Через 40 тиков после начала ночи свет гаснет.
        if ((has(Mod.DARK) || Difficulty.darkRound()) && now - startedAt == 40) Power.cut(level);
        // Checked every 20 ticks with a 1-in-9 chance, which averages about one strike per 180
        // ticks.
        if (has(Mod.STORM) && now % 20 == 0 && level.method_8409().method_43048(9) == 0) strike(level);
    }

    /** Косметическая молния за пределами корпуса, у одной из его сторон. */
    private static void strike(net.minecraft.class_3218 level) {
        net.minecraft.class_238 b = ManiacManager.config().bounds();
        net.minecraft.class_5819 r = level.method_8409();
        double x;
        double z;
        // The first coin picks which pair of edges to use, and the second picks which edge of that
        // pair. The bolt lands 6 plus a random offset below 20 blocks outside that edge, at a
        // random point along it.
        if (r.method_43056()) {
            x = r.method_43056() ? b.field_1323 - 6 - r.method_43048(20) : b.field_1320 + 6 + r.method_43048(20);
            z = b.field_1321 + r.method_43058() * (b.field_1324 - b.field_1321);
        } else {
            x = b.field_1323 + r.method_43058() * (b.field_1320 - b.field_1323);
            z = r.method_43056() ? b.field_1321 - 6 - r.method_43048(20) : b.field_1324 + 6 + r.method_43048(20);
        }
        net.minecraft.class_1538 bolt = net.minecraft.class_1299.field_6112
            .method_5883(level, net.minecraft.class_3730.field_16467);
        // If the entity cannot be created, no strike happens this time.
        if (bolt == null) return;
        bolt.method_29498(true);
        // The height comes from the level's lookup for that column, so the bolt lands at ground
        // height for that spot.
        bolt.method_24203(x, level.method_8624(net.minecraft.class_2902.class_2903.field_13197,
            (int) x, (int) z), z);
        level.method_8649(bolt);
    }

    /**
     * Swaps the config back only if a night copy was installed. Difficulty round state is cleared
     * on every call, from both `roll` and `tick`.
     */
    private static void restore() {
        if (base != null) ManiacManager.config = base;
        base = null;
        Difficulty.clearRound();
    }
}
