package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1632;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2512;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Smashed hiding places: a locker is torn open, a bed's white halves turn black for the
 * rest of the round. The original bed blocks are saved to disk
 * ({@code jalvifen-wrecks.json}) and restored when the round ends.
 */
public final class Wrecks {
    private Wrecks() {}

    /** Blows to fell a bed (lockers open on the second). */
    public static final int BLOWS = 3;

    /** Every wrecked hiding place this round. */
    private static final Set<class_2338> wrecked = new HashSet<>();
    /** This round's originals: packed position → saved block state. */
    private static Map<Long, String> saved = new HashMap<>();

    private static boolean running;

    private static final Gson GSON = new Gson();

    public static boolean isWrecked(class_2338 pos) {
        return wrecked.contains(pos);
    }

    /** Not wrecked yet, and either a locker or a bed. */
    public static boolean canWreck(class_3218 level, class_2338 anchor) {
        return !wrecked.contains(anchor) && (Lockers.at(anchor) != null
                || Hiding.isBed(level.method_8320(anchor)));
    }

    /** Where a blow lands: the locker's front, or the middle of the bed, at body height. */
    public static class_243 target(class_3218 level, class_2338 anchor) {
        Lockers.Locker l = Lockers.at(anchor);
        if (l != null) return class_243.method_24955(anchor)
                .method_1031(l.facing().method_10148() * 0.5, 1, l.facing().method_10165() * 0.5);
        class_2338 foot = foot(level, anchor);
        class_243 c = class_243.method_24955(anchor);
        return (foot != null ? c.method_1019(class_243.method_24955(foot)).method_1021(0.5) : c).method_1031(0, 0.6, 0);
    }

    /**
     * One blow struck at {@code anchor} ({@code n} so far). Plays the bang and the
     * debris, batters or dents a locker, tears it open on the second blow, collapses a
     * bed on the third, and — when it opens — throws the occupant out and runs the sting.
     * Returns the player thrown out, or null.
     */
    static class_3222 blow(class_3218 level, class_2338 anchor, int n, class_1632 mob) {
        Lockers.Locker l = Lockers.at(anchor);
        class_243 at = target(level, anchor);
        // The random pitch falls between 0.9 and 1.05, so repeated blows do not sound identical.
        float pitch = 0.9f + level.method_8409().method_43057() * 0.15f; // not the same bang every time
        ManiacSounds.at(level, at, "wreck.bang", class_3417.field_14670, 2.5f, pitch);
        debris(level, at, l != null ? class_2246.field_10085.method_9564()
                : class_2246.field_10446.method_9564(), n);
        boolean opens;
        // A locker opens on exactly the second blow and a bed on exactly the third. Any later blow
        // finds opens false, so the place is never re-added and no one is thrown out twice.
        if (l != null) {
            switch (n) {
                case 1 -> Lockers.batter(level, l);
                // opening: torn off with a random tilt
                case 2 -> {
                    // The tilt is spread evenly over -12 to 12.
                    Lockers.tearOff(level, l, (level.method_8409().method_43057() - 0.5f) * 24);
                    ManiacSounds.at(level, at, "wreck.fall", class_3417.field_14833, 2.5f, 0.9f);
                }
                // Covers every blow other than the first two, including blows after the locker is
                // already open.
                default -> Lockers.dent(level, l);
            }
            opens = n == 2;
        } else {
            if (n == BLOWS) { collapse(level, anchor); ManiacSounds.at(level, at, "wreck.collapse", class_3417.field_14665, 2.2f, 0.9f); }
            opens = n == BLOWS;
        }
        if (!opens) return null;
        // The place must be marked, and clients told, before the occupant is thrown out.
        wrecked.add(anchor.method_10062());
        sync(level.method_8503());
        return throwOut(level, anchor, mob);
    }

    /** Dust, block fragments and smoke flying off a blow; more with each one. */
    private static void debris(class_3218 level, class_243 at, class_2680 stuff, int n) {
        // The amount grows with the blow: n=1 gives 12 dust and 16 fragments, while n=3 gives 20
        // and 28. The smoke stays at 4.
        level.method_65096(class_2398.field_11205, at.field_1352, at.field_1351, at.field_1350, 8 + 4 * n,
                0.3, 0.4, 0.3, 0.25);
        level.method_65096(new class_2388(class_2398.field_11217, stuff), at.field_1352, at.field_1351, at.field_1350,
                10 + 6 * n, 0.35, 0.45, 0.35, 0.1);
        level.method_65096(class_2398.field_11251, at.field_1352, at.field_1351 - 0.3, at.field_1350, 4,
                0.3, 0.1, 0.3, 0.01);
    }

    /** Bursts what hid in the broken thing into the light. */
    private static class_3222 throwOut(class_3218 level, class_2338 anchor, class_1632 mob) {
        // Only the first player hidden at this anchor is thrown out and returned.
        for (class_3222 p : Hiding.hiddenPlayers(level.method_8503())) {
            Hiding.Spot s = Hiding.spot(p);
            if (s == null || !s.block().equals(anchor)) continue;
            HidingStats.found(p);
            Hiding.exit(p, true);
            class_243 away = p.method_73189().method_1020(mob.method_73189()).method_18805(1, 0, 1);
            // When the player stands almost exactly on the maniac's x/z (squared length under
            // 1e-4), normalising would be unstable. The push then becomes purely vertical at 0.3.
            // Otherwise it is a horizontal push of 0.55 away from the maniac.
            away = away.method_1027() < 1.0e-4 ? class_243.field_1353 : away.method_1029().method_1021(0.55);
            p.method_18800(away.field_1352, 0.3, away.field_1350); // punt
            p.field_6037 = true;
            Scares.sting(p, mob);
            p.method_7353(class_2561.method_43470("Маньяк разнёс укрытие — беги!")
                    .method_27695(class_124.field_1061, class_124.field_1067), true);
            return p;
        }
        return null;
    }

    /** The other half of a bed, null for anything without one. */
    private static class_2338 foot(class_3218 level, class_2338 head) {
        class_2680 s = level.method_8320(head);
        // A missing facing property gives null, which fails the pattern. Anything facing-less
        // therefore has no foot.
        if (!(property(s, "facing") instanceof class_2350 facing)) return null;
        class_2338 foot = head.method_10093(facing.method_10153());
        // The foot lies opposite the facing and must be the same block. A mismatched neighbour
        // counts as no second half.
        return level.method_8320(foot).method_27852(s.method_26204()) ? foot : null;
    }

    /**
     * Caves a bed in: each half is swapped for its black counterpart.
     * The originals are saved until the round ends.
     */
    private static void collapse(class_3218 level, class_2338 head) {
        class_2338 foot = foot(level, head);
        for (class_2338 b : foot != null ? List.of(head, foot) : List.of(head)) {
            class_2680 s = level.method_8320(b);
            class_2680 broken = broken(s);
            // Halves that are already black, or that have no black form, are skipped. A second
            // collapse therefore never overwrites the saved white original.
            if (broken == null) continue;
            saved.put(b.method_10063(), class_2512.method_10686(s).toString());
            level.method_8652(b, broken, 18);
        }
        // The whole map is rewritten after every collapse. A server that dies mid-round still
        // leaves the file for recover.
        save();
    }

    /**
     * The black bed a white one folds into: a {@code ..._white_wood_bed} keeps every
     * property and becomes the {@code ..._black_wood_bed} of the same namespace.
     * Null for anything that isn't a white wood bed or has no black counterpart.
     */
    private static class_2680 broken(class_2680 s) {
        class_2960 id = class_7923.field_41175.method_10221(s.method_26204());
        if (!id.method_12832().contains("_white_wood_bed")) return null; // are we a white wood bed
        class_2248 to = class_7923.field_41175.method_63535(class_2960.method_60655(
                        id.method_12836(), id.method_12832().replace("_white_wood_bed", "_black_wood_bed")));
        if (to == class_2246.field_10124) return null; // no black counterpart => don't break
        class_2680 out = to.method_9564();
        // Only properties that the black block also has are carried over. The rest keep the black
        // block's defaults.
        for (class_2769<?> p : s.method_28501()) { // carry over facing/half/…
            if (out.method_28498(p)) out = copy(out, s, p);
        }
        return out;
    }

    /**
     * Binding T lets the value read from one state be set on the other with a matching type.
     */
    private static <T extends Comparable<T>> class_2680 copy(class_2680 to, class_2680 from, class_2769<T> p) {
        return to.method_11657(p, from.method_11654(p));
    }

    private static Object property(class_2680 state, String name) {
        for (class_2769<?> p : state.method_28501()) if (p.method_11899().equals(name)) return state.method_11654(p);
        return null;
    }

    // ── round lifecycle ──────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        if (ManiacManager.gameActive(server)) {
            // The running flag turns the activity check into round-start and round-end edges. Each
            // edge is handled once.
            if (!running) {
                running = true;
                wrecked.clear();
                sync(server);
            }
            if (server.method_3780() % 20 == 0) HidingStats.watch(server);
            // periodic resend of the wrecked set
            if (!wrecked.isEmpty() && server.method_3780() % 200 == 0) sync(server);
            return;
        }
        if (!running) return;
        // Cleared before mending, so the end-of-round work runs only once.
        running = false;
        mend(server.method_30002());
        HidingStats.endRound();
    }

    /** Puts every bed back and clears the slate. */
    private static void mend(class_3218 level) {
        // An empty map with the file present means an earlier run's beds were never put back.
        if (saved.isEmpty() && Files.exists(file())) load(); // last round's, not yet mended
        int beds = 0;
        for (var entry : saved.entrySet()) {
            try {
                class_2680 s = class_2512.method_10681(level.method_45448(class_7924.field_41254),
                        class_2522.method_67315(entry.getValue()));
                level.method_8652(class_2338.method_10092(entry.getKey()), s, 18);
                beds++;
            } catch (Exception ex) {
                JalvifenManiac.LOGGER.warn("[wreck] cannot restore {} at {}", entry.getValue(),
                        class_2338.method_10092(entry.getKey()));
            }
        }
        saved = new HashMap<>();
        // If the delete fails, the file stays. A later mend or recover would then place the same
        // states again.
        try { Files.deleteIfExists(file()); } catch (IOException ignored) {}
        // Counted before clearing, for the log line.
        int places = wrecked.size();
        wrecked.clear();
        Lockers.mend();
        sync(level.method_8503());
        if (places > 0 || beds > 0)
            JalvifenManiac.LOGGER.info("[wreck] put back {} places ({} bed halves)", places, beds);
    }

    /** A server that died mid-round: put the round down before the next one. */
    static void recover(MinecraftServer server) {
        if (!Files.exists(file())) return;
        load();
        mend(server.method_30002());
    }

    static void sync(MinecraftServer server) {
        PsihNet.Wrecked p = new PsihNet.Wrecked(new ArrayList<>(wrecked));
        for (class_3222 pl : server.method_3760().method_14571()) {
            // Players whose client cannot receive this payload are skipped.
            if (ServerPlayNetworking.canSend(pl, PsihNet.Wrecked.TYPE))
                ServerPlayNetworking.send(pl, p);
        }
    }

    // ── persistence ──────────────────────────────────────────────────

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("jalvifen-wrecks.json");
    }

    private static void save() {
        Map<String, String> raw = new HashMap<>();
        // JSON object keys are strings, so packed positions are written as decimal text and parsed
        // back in load.
        saved.forEach((k, v) -> raw.put(Long.toString(k), v));
        try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            GSON.toJson(raw, w);
        } catch (IOException e) {
            JalvifenManiac.LOGGER.warn("[wreck] cannot write {}", file(), e);
        }
    }

    private static void load() {
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            // An empty file yields null, which leaves saved empty.
            Map<String, String> raw = GSON.fromJson(r, type);
            saved = new HashMap<>();
            if (raw != null) raw.forEach((k, v) -> saved.put(Long.parseLong(k), v));
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.error("[wreck] cannot read {}", file(), e);
        }
    }
}
