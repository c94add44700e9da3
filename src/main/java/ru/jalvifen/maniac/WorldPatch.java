/*
 * Makes one-time edits to the main world of an existing save and records each finished step's key
 * in a JSON list in the world folder so it is not repeated. apply loads the list, checks that the
 * expected blocks are in place and stamps the floor3b structure template. tick, every 20 server
 * ticks, finishes steps that need loaded chunks: moving the door8 click box and key8, and removing
 * old tagged entities from the stairwell. The list is held in one static field shared by apply,
 * tick and has, and is rewritten in full after each step.
 */
package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2551;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_5218;
import net.minecraft.class_5819;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Разовые правки мира поверх существующего сейва. Применённые правки
 * записываются в jalvifen-patches.json рядом с миром и больше не
 * повторяются.
 */
public final class WorldPatch {

    /**
     * Key for the first version of the third floor; when present, the template goes over that
     * layout.
     */
    public static final String FLOOR3 = "floor3";

    // старые фикстуры первого варианта третьего этажа убраны
    private static final String FLOOR3_SWEPT = "floor3-swept";
    /**
     * Key for the current template; once present, apply does nothing.
     */
    public static final String FLOOR3B = "floor3b";
    // клик-бокс door8 и key8 перенесены
    private static final String FLOOR3B_MOVED = "floor3b-moved";

    /**
     * Used both as template position and pivot.
     */
    private static final class_2338 FLOOR3_AT = new class_2338(23, 6, 44);
    private static final class_243 DOOR8 = new class_243(48.5, 6, 61.5);
    private static final class_243 KEY8 = new class_243(62.5, 13, 49.5);
    // лестничный пролёт старого архива
    private static final class_238 STAIRWELL = new class_238(40, 6, 57, 45, 11, 63);

    private static final Gson GSON = new Gson();
    /**
     * Empty until apply loads it, so has returns false before then.
     */
    private static List<String> applied = new ArrayList<>();

    private WorldPatch() {
    }

    static void apply(MinecraftServer server) {
        applied = load(server);
        if (applied.contains(FLOOR3B)) {
            return;
        }
        class_3218 level = server.method_30002();
        boolean over = applied.contains(FLOOR3);
        // Over the first version only its stairs are checked; otherwise the untouched area must
        // match.
        String wrong = over ? firstVersionMismatch(level) : floor3Mismatch(level);
        if (wrong != null) {
            JalvifenManiac.LOGGER.warn("[patch] third floor not placed: {}", wrong);
            return;
        }

        Optional<class_3499> template = server.method_27727()
                .method_15094(PsihNet.id(FLOOR3B));
        if (template.isEmpty()) {
            JalvifenManiac.LOGGER.error("[patch] third floor not placed: the template is missing from the jar");
            return;
        }
        // флаги обновления блоков при установке
        int flags = 258;
        // A fixed seed makes placement the same on every server; the over flag goes into the
        // placement settings.
        boolean ok = template.get().method_15172(level, FLOOR3_AT, FLOOR3_AT,
                new class_3492().method_15133(over),
                class_5819.method_43049(1170L), flags);
        if (!ok) {
            JalvifenManiac.LOGGER.error("[patch] third floor not placed: the template is empty");
            return;
        }
        if (!over) {
            // A fresh placement already has the new layout, so the sweep and move steps are
            // recorded as done and tick skips them.
            applied.addAll(List.of(FLOOR3, FLOOR3_SWEPT, FLOOR3B_MOVED));
        }
        applied.add(FLOOR3B);
        // Saved only after a successful placement, so a failed check is retried on the next start.
        save(server);
        JalvifenManiac.LOGGER.info("[patch] third floor placed ({} blocks){}",
                template.get().method_15160().method_23854(),
                over ? " over the first version" : "");
    }

    static void tick(MinecraftServer server) {
        // Runs once every 20 server ticks.
        if (server.method_3780() % 20 != 0) {
            return;
        }
        if (applied.contains(FLOOR3B) && !applied.contains(FLOOR3B_MOVED)) {
            moveOver(server);
        }
        // The sweep is needed only when the template went over the first version.
        if (!applied.contains(FLOOR3) || applied.contains(FLOOR3_SWEPT)) {
            return;
        }
        class_3218 level = server.method_30002();
        // The entity lookup needs the chunk at the stairwell centre loaded; otherwise it is
        // retried 20 ticks later.
        if (!level.method_37116(class_1923.method_37232(class_2338.method_49638(STAIRWELL.method_1005())))) {
            return;
        }
        // Every entity in the box carrying any tag that starts with psih_.
        List<class_1297> old = level.method_8333((class_1297) null, STAIRWELL,
                e -> e.method_5752().stream().anyMatch(t -> t.startsWith("psih_")));
        for (class_1297 e : old) {
            e.method_31472();
        }
        // Recorded even when nothing was found.
        applied.add(FLOOR3_SWEPT);
        save(server);
        JalvifenManiac.LOGGER.info("[patch] old archive cleared of {} fixtures", old.size());
    }

    private static void moveOver(MinecraftServer server) {
        class_3218 level = server.method_30002();
        // ждём, пока загружены все три чанка
        if (!level.method_37116(class_1923.method_37232(class_2338.method_49638(DOOR8)))
                || !level.method_37116(class_1923.method_37232(new class_2338(42, 6, 56)))
                || !level.method_37116(class_1923.method_37232(class_2338.method_49638(KEY8)))) {
            return;
        }

        int doors = 0;
        // Every entity of this type tagged door8 within the configured bounds.
        for (class_8150 door : level.method_8390(class_8150.class,
                ManiacManager.config().bounds(), e -> e.method_5752().contains("door8"))) {
            door.method_5859(DOOR8.field_1352, DOOR8.field_1351, DOOR8.field_1350);
            doors++;
        }
        boolean key = LootShuffle.rehome(level, "key8", KEY8);
        // Recorded even when no door or key was found, so the step is not retried.
        applied.add(FLOOR3B_MOVED);
        save(server);
        JalvifenManiac.LOGGER.info("[patch] door8 click box moved ({}), key8 {}",
                doors, key ? "moved" : "not found");
    }

    // проверяет, что на месте стоит первый вариант третьего этажа
    private static String firstVersionMismatch(class_3218 level) {
        // Returns a description of the first mismatch, or null when everything matches.
        for (class_2338 p : List.of(new class_2338(43, 6, 58), new class_2338(43, 7, 59), new class_2338(44, 8, 60))) {
            if (!level.method_8320(p).method_27852(class_2246.field_10310)) {
                return "no archive stairs at " + p.method_23854();
            }
        }
        if (!level.method_8320(new class_2338(46, 6, 58)).method_26215()) {
            return "something stands at 46 6 58";
        }
        return null;
    }

    public static boolean has(String patch) {
        return applied.contains(patch);
    }

    private static String floor3Mismatch(class_3218 level) {
        class_2680 door = level.method_8320(new class_2338(42, 6, 56));
        // Both the block type and one state property must match.
        if (!door.method_27852(class_2246.field_10352)
                || door.method_11654(class_2323.field_10946) != class_2756.field_12607) {
            return "no archive door at 42 6 56";
        }
        if (!(level.method_8320(new class_2338(42, 8, 55)).method_26204() instanceof class_2551)) {
            return "no sign over the archive door";
        }
        // Three sample points of the roof.
        for (class_2338 p : List.of(new class_2338(30, 11, 50), new class_2338(70, 11, 54),
                new class_2338(42, 11, 60))) {
            if (!level.method_8320(p).method_27852(class_2246.field_10289)) {
                return "no roof at " + p.method_23854();
            }
        }
        // над крышей допустимы только воздух и листва
        for (class_2338 p : class_2338.method_10094(25, 12, 46, 81, 16, 56)) {
            class_2680 state = level.method_8320(p);
            // Anything that is not air and not in the tag fails; the first such block is reported.
            if (!state.method_26215() && !state.method_26164(class_3481.field_15503)) {
                return "something stands on the roof at " + p.method_23854();
            }
        }
        return null;
    }

    private static Path file(MinecraftServer server) {
        // Stored in the world's root folder.
        return server.method_27050(class_5218.field_24188).resolve("jalvifen-patches.json");
    }

    private static List<String> load(MinecraftServer server) {
        Path f = file(server);
        if (!Files.exists(f)) {
            // No file yet: nothing has been applied.
            return new ArrayList<>();
        }
        // файл не читается — все правки считаются применёнными, чтобы
        // ничего не положить повторно
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            List<String> list = GSON.fromJson(r, new TypeToken<List<String>>() {
            }.getType());
            // Gson gives null for an empty file; copying keeps the list mutable.
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.error("[patch] cannot read {}, no patches this start", f, e);
            // With all four keys present, apply and tick both return before any save, so the
            // unreadable file is left untouched.
            return new ArrayList<>(List.of(FLOOR3, FLOOR3_SWEPT, FLOOR3B, FLOOR3B_MOVED));
        }
    }

    private static void save(MinecraftServer server) {
        try (Writer w = Files.newBufferedWriter(file(server), StandardCharsets.UTF_8)) {
            // Writes the whole list; a failure is only logged, so steps stay done for this run but
            // may repeat after a restart.
            GSON.toJson(applied, w);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.error("[patch] cannot write {}", file(server), e);
        }
    }

}
