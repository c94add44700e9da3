package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1632;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Память маньяка о местах, где прячутся игроки.
 */
public final class HidingStats {

    /** Цена одного входа в укрытие. */
    private static final float ENTRY = 1.0f;

    /** Цена за каждые полминуты в укрытии. */
    private static final float HALF_MINUTE = 0.5f;

    /** Бонус месту, где игрок пересидел маньяка поблизости. */
    private static final float SAVE = 2.0f;

    /** Цена повторной пустой проверки места. */
    private static final float EMPTY_AGAIN = 1.5f;

    /** Множитель цены для шкафчиков. */
    private static final float LOCKER = 1.5f;

    /**
     * Доля цены, что переходит в следующий раунд:
     * старые места забываются.
     */
    private static final float CARRY = 0.6f;

    /** Ниже этого место забывается. */
    private static final float FORGOTTEN = 0.2f;

    /** Дистанция, на которой маньяк считается прошедшим рядом. */
    private static final double CLOSE = 12.0;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Память маньяка; ключ — упакованный блок-якорь, значение — цена места. */
    private static Map<Long, Float> past;

    /** Цена раунда, ещё не осевшая в память. */
    private static final Map<Long, Float> round = new HashMap<>();

    /** Сколько раз за раунд маньяк проверил место и нашёл пустым. */
    private static final Map<Long, Integer> emptyChecks = new HashMap<>();

    /** Спрятавшиеся, рядом с которыми прошёл маньяк. */
    private static final Set<UUID> brushed = new HashSet<>();

    private HidingStats() {}

    /**
     * Цена места для выбора: память плюс текущий раунд,
     * шкафчики весят больше.
     */
    public static float score(class_2338 anchor) {
        long k = anchor.method_10063();
        float s = past().getOrDefault(k, 0f) + round.getOrDefault(k, 0f);
        // The locker multiplier is applied only on read and is never stored.
        return Lockers.at(anchor) != null ? s * LOCKER : s;
    }

    /** Места, о которых есть хоть какое-то мнение. */
    public static Set<class_2338> known() {
        Set<class_2338> out = new HashSet<>();
        for (long k : past().keySet()) out.add(class_2338.method_10092(k));
        for (long k : round.keySet()) out.add(class_2338.method_10092(k));
        return out;
    }

    static void entered(class_2338 anchor) {
        add(anchor, ENTRY);
    }

    static void left(class_3222 p, Hiding.Spot s, long now) {
        // 600 ticks is half a minute, so a 1200-tick stay adds 0.5 × 1200 / 600 = 1.0. A negative
        // span counts as zero.
        add(s.block(), HALF_MINUTE * Math.max(0, now - s.since()) / 600f);
        // remove() grants the bonus at most once per stay and clears the mark.
        if (brushed.remove(p.method_5667())) {
            add(s.block(), SAVE);
        }
    }

    /** Игрока нашли: бонус за пересиженного маньяка не положен. */
    static void found(class_3222 p) {
        brushed.remove(p.method_5667());
    }

    static void checkedEmpty(class_2338 anchor) {
        // The first empty check per round adds nothing. The second and each later one add 1.5.
        int n = emptyChecks.merge(anchor.method_10063(), 1, Integer::sum);
        if (n >= 2) add(anchor, EMPTY_AGAIN);
    }

    /** Отметить спрятавшихся, рядом с которыми сейчас маньяк. */
    static void watch(MinecraftServer server) {
        class_1632 mob = ManiacManager.active();
        if (mob == null) return;
        for (class_3222 p : Hiding.hiddenPlayers(server)) {
            if (p.method_5739(mob) < CLOSE) brushed.add(p.method_5667());
        }
    }

    /** Конец раунда: цена идёт в память со скидкой, копится следующая. */
    static void endRound() {
        // A round with no entries and no empty checks leaves memory undecayed and the file
        // unwritten, and brushed is kept.
        if (round.isEmpty() && emptyChecks.isEmpty()) return;
        Map<Long, Float> next = new HashMap<>();
        // Old values shrink by CARRY each round. A place never revisited goes 1.0, 0.6, 0.36,
        // 0.216, 0.13 and is dropped at that last step, being under 0.2.
        past().forEach((k, v) -> next.put(k, v * CARRY));
        round.forEach((k, v) -> next.merge(k, v, Float::sum));
        next.values().removeIf(v -> v < FORGOTTEN);
        past = next;
        round.clear();
        emptyChecks.clear();
        brushed.clear();
        save();
        JalvifenManiac.LOGGER.info("[hiding] stats kept for {} places", past.size());
    }

    private static void add(class_2338 anchor, float v) {
        // Zero or negative amounts are ignored, so an instant exit adds no time value.
        if (v > 0) round.merge(anchor.method_10063(), v, Float::sum);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("jalvifen-hiding-stats.json");
    }

    /**
     * The file is loaded lazily, once. A malformed key throws inside the loop and stops it,
     * leaving only the entries read so far, and past stays non-null so reading is not retried.
     */
    private static Map<Long, Float> past() {
        if (past != null) return past;
        past = new HashMap<>();
        if (!Files.exists(file())) return past;
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            Map<String, Float> raw = GSON.fromJson(r,
                    new com.google.gson.reflect.TypeToken<Map<String, Float>>() {}.getType());
            if (raw != null) raw.forEach((k, v) -> {
                String[] xyz = k.split(",");
                if (xyz.length == 3 && v != null) {
                    past.put(new class_2338(
                            Integer.parseInt(xyz[0].trim()),
                            Integer.parseInt(xyz[1].trim()),
                            Integer.parseInt(xyz[2].trim())).method_10063(), v);
                }
            });
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.error("[hiding] cannot read {}", file(), e);
        }
        return past;
    }

    private static void save() {
        Map<String, Float> raw = new HashMap<>();
        past.forEach((k, v) -> {
            class_2338 b = class_2338.method_10092(k);
            // Keys are written as "x,y,z", the format past() parses. Values are rounded to two
            // decimals.
            raw.put(b.method_10263() + "," + b.method_10264() + "," + b.method_10260(),
                    Math.round(v * 100f) / 100f);
        });
        try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            GSON.toJson(raw, w);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.warn("[hiding] cannot write {}", file(), e);
        }
    }
}
