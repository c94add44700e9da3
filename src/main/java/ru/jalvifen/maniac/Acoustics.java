package ru.jalvifen.maniac;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2533;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8923;
import net.minecraft.server.MinecraftServer;

/**
 * Sound that carries. Sound is computed off the blocks themselves: a cost field is
 * flooded through the actual geometry from a speaker, and each listener is told
 * whether they hear the speaker directly, from an apparent point along the route,
 * or not at all.
 */
public final class Acoustics {

    private Acoustics() {}

    private static final int DOOR = 7;
    private static final int GLASS = 10;
    private static final int INTO_HIDING = 3;
    /** Recompute every this many ticks. */
    private static final int EVERY = 4;

    /** After this long without a word the speaker counts as silent. */
    private static final long SPEAKING_MS = 1500;

    /** What a listener hears about one speaker. */
    public record Hear(class_243 apparent, float scale, boolean muffled) {
        /**
         * The apparent point is null here, so callers compare against these constants by identity
         * before reading it.
         */
        public static final Hear DIRECT = new Hear(null, 1f, false);
        /** No route within range: silence. */
        public static final Hear NONE = new Hear(null, 0f, true);
    }

    /** When each player last spoke. */
    private static final Map<UUID, Long> lastVoice = new ConcurrentHashMap<>();

    /** Who hears whom, keyed by speaker. */
    private static final Map<UUID, Map<UUID, Hear>> heard = new ConcurrentHashMap<>();

    private static int ticks;

    /** Distance within which listeners are considered at all. */
    public static volatile double voiceRange = 48.0;
    /** How many cells a single flood may reach. */
    private static final int MAX_CELLS = 30_000;

    /**
     * Holds the cell count of the last route() flood only; listen() does not update it.
     */
    public static int lastCells;

    public static void spoke(UUID player) {
        lastVoice.put(player, System.currentTimeMillis());
    }

    /**
     * False for a player who is not online.
     */
    private static boolean doctor(MinecraftServer server, UUID id) {
        class_3222 p = server.method_3760().method_14602(id);
        return p != null && ManiacManager.isDoctor(p);
    }

    /**
     * Null for a speaker with no current entry.
     */
    public static Map<UUID, Hear> heardFrom(UUID speaker) {
        return heard.get(speaker);
    }

    /** Who hears whom, right now. Recomputed every {@link #EVERY} ticks, one flood per speaker. */
    public static void tick(MinecraftServer server) {
        if (++ticks % EVERY != 0) return;
        long now = System.currentTimeMillis();
        // Voice timestamps older than 30 seconds are dropped; tick() skips speakers with no
        // timestamp.
        lastVoice.values().removeIf(t -> now - t > 30_000);
        // A speaker's entry lives only as long as their voice timestamp, except for the doctor
        // during a round.
        heard.keySet().removeIf(id -> !lastVoice.containsKey(id)
                // During a round the doctor keeps an entry even without speaking.
                && (!ManiacManager.gameActive(server) || !doctor(server, id)));
        // During a round the doctor gets a field even without having spoken.
        boolean round = ManiacManager.gameActive(server);
        for (class_3222 speaker : server.method_3760().method_14571()) {
            Long t = lastVoice.get(speaker.method_5667());
            boolean ready = heard.containsKey(speaker.method_5667());
            // Within 1.5 seconds of speaking the field is redone every 4 ticks.
            boolean speaking = t != null && now - t <= SPEAKING_MS;
            // Players silent for 30 seconds get no field, except the doctor during a round.
            if (t == null && (!round || !ManiacManager.isDoctor(speaker))) continue;
            // Not speaking and already computed: refresh only every 20 ticks.
            if (!speaking && ready && (ticks % 20) != 0) continue;
            heard.put(speaker.method_5667(), listen(speaker.method_51469(),
                    speaker.method_33571(), speaker, server.method_3760().method_14571(), voiceRange));
        }
    }

    /**
     * The result of one flood from a source to a single point: the cost to reach it,
     * where it appears to come from, whether it is muffled, and whether the line
     * between the two is clear and short enough to count as direct.
     */
    public record Route(int cost, class_243 apparent, boolean muffled, boolean direct) {}

    /** Floods from {@code from} towards {@code to}; null if {@code to} is not reached. */
    public static Route route(class_1937 level, class_243 from, class_243 to, int maxCost, int maxCells) {
        // Both points are reduced to the block cells containing them.
        long cell = class_2338.method_49638(to).method_10063();
        Field field = search(level, class_2338.method_49638(from), maxCost, new long[]{cell}, maxCells);
        lastCells = field.cost.size();
        // Null when the flood runs out of cost or cells before reaching the target.
        if (!field.cost.containsKey(cell)) return null;
        int cost = field.cost.get(cell);
        boolean muffled = field.muffled.contains(cell);
        // Direct only if unmuffled, barely longer than the straight line, and the line is clear.
        if (muffled || cost > from.method_1022(to) * 1.2 + 1.5 || !clear(level, from, to)) {
            return new Route(cost, field.apparent(level, cell, to), muffled, false);
        }
        // A direct route reports the source itself as the apparent point.
        return new Route(cost, from, false, true);
    }

    /** Describes in words what each player would hear from {@code from}. */
    public static String probe(class_3218 level, class_243 from, List<class_3222> players) {
        StringBuilder sb = new StringBuilder();
        listen(level, from, null, players, voiceRange).forEach((id, hear) -> sb
                .append(level.method_8503().method_3760().method_14602(id).method_5477().getString())
                .append(hear == Hear.NONE ? ": nothing"
                        : hear == Hear.DIRECT ? ": direct"
                        : String.format(": from %.1f %.1f %.1f, range x%.2f%s",
                        hear.apparent().field_1352, hear.apparent().field_1351, hear.apparent().field_1350,
                        hear.scale(), hear.muffled() ? ", muffled" : ""))
                .append("; "));
        return sb.toString();
    }

    /**
     * Sweeps every column of the map bounds where both y=1 and y=6 are in the grid,
     * routes from the lower spot to the upper one, and logs a cost histogram plus
     * every cheap route. Returns the number of pairs tried.
     */
    public static int leaks(class_1937 level, NavGrid grid) {
        // Without a grid no pairs are tried.
        if (grid == null) return 0;
        class_238 bounds = ManiacManager.config().bounds();
        Map<Integer, Integer> hist = new TreeMap<>();
        int n = 0;
        for (int x = (int) bounds.field_1323; x < bounds.field_1320; x++)
            for (int z = (int) bounds.field_1321; z < bounds.field_1324; z++) {
                if (!grid.contains(new class_2338(x, 1, z)) || !grid.contains(new class_2338(x, 6, z))) continue;
                n++;
                // Both points are in the same column, 5 blocks apart vertically.
                class_243 lo = new class_243(x + 0.5, 2.62, z + 0.5);
                class_243 hi = new class_243(x + 0.5, 7.62, z + 0.5);
                Route r = route(level, lo, hi, 40, 20_000);
                int cost = r == null ? 99 : r.cost();
                // Costs are binned in fours and capped at 99, the value unreachable pairs are
                // given; 13 lands in bin 12.
                hist.merge(Math.min(cost / 4 * 4, 99), 1, Integer::sum);
                // Cheap routes are logged in detail.
                if (r != null && cost <= 16) {
                    JalvifenManiac.LOGGER.info("[leak] {} {} cost={} direct={} muffled={} apparent={}",
                            x, z, cost, r.direct(), r.muffled(),
                            String.format("%.1f %.1f %.1f", r.apparent().field_1352, r.apparent().field_1351, r.apparent().field_1350));
                }
            }
        JalvifenManiac.LOGGER.info("[leak] pairs {} cost histogram {}", n, hist);
        return n;
    }

    /** Who hears a voice from {@code from}. */
    public static Map<UUID, Hear> heardAt(class_3218 level, class_243 from, List<class_3222> players) {
        return listen(level, from, null, players, voiceRange);
    }

    private static Map<UUID, Hear> listen(class_3218 level, class_243 from, class_3222 speaker,
                                          List<class_3222> players, double range) {
        // Listeners in the same level, not spectating, within range; one flood covers them all.
        Map<class_3222, Long> targets = new HashMap<>();
        for (class_3222 p : players) {
            // A null speaker, as from probe() or heardAt(), excludes nobody by identity.
            if (p == speaker || p.method_51469() != level || p.method_7325()) continue;
            if (p.method_33571().method_1022(from) > range) continue;
            // Listeners are keyed by player, so several players in the same cell each get an
            // entry.
            targets.put(p, class_2338.method_49638(p.method_33571()).method_10063());
        }
        Map<UUID, Hear> out = new HashMap<>();
        // With nobody in range no flood is run and the map is empty.
        if (targets.isEmpty()) return out;
        // The cost cap is 1.3 times the range, rounded up: 48 gives 63.
        Field field = search(level, class_2338.method_49638(from), (int) Math.ceil(range * 1.3),
                targets.values().stream().mapToLong(Long::longValue).toArray(), MAX_CELLS);
        for (var e : targets.entrySet()) {
            class_3222 listener = e.getKey();
            long cell = e.getValue();
            // An unreached listener hears nothing.
            if (!field.cost.containsKey(cell)) { out.put(listener.method_5667(), Hear.NONE); continue; }
            class_243 to = listener.method_33571();
            double straight = to.method_1022(from);
            int cost = field.cost.get(cell);
            boolean muffled = field.muffled.contains(cell);
            // With a straight distance of 10 the limit is 13.5, so a cost of 14 is not direct.
            if (muffled || cost > straight * 1.2 + 1.5 || !clear(level, from, to)) {
                // Heard from the apparent point, scaled down by how much longer the route is.
                class_243 apparent = field.apparent(level, cell, to);
                double near = Math.max(1, apparent.method_1022(to));
                // Example: an apparent point 3 blocks away with a route cost of 12 gives 0.25. If
                // the cost is below that distance the scale stays 1, and near is never below 1.
                float scale = (float) Math.min(1.0, near / Math.max(cost, near));
                out.put(listener.method_5667(), new Hear(apparent, scale, muffled));
                continue;
            }
            out.put(listener.method_5667(), Hear.DIRECT);
        }
        return out;
    }

    /** Is the straight line between the two points unobstructed? */
    private static boolean clear(class_1937 level, class_243 from, class_243 to) {
        double len = from.method_1022(to);
        // Sample every 0.3 blocks so thin obstacles are not skipped.
        int n = (int) Math.ceil(len / 0.3);
        class_2338.class_2339 pos = new class_2338.class_2339();
        long last = Long.MIN_VALUE;
        // Only interior samples are tested, so the cells holding the two endpoints never block. A
        // line shorter than 0.6 has no samples and is clear.
        for (int i = 1; i < n; i++) {
            pos.method_10102(from.field_1352 + (to.field_1352 - from.field_1352) * i / n,
                    from.field_1351 + (to.field_1351 - from.field_1351) * i / n,
                    from.field_1350 + (to.field_1350 - from.field_1350) * i / n);
            long cell = pos.method_10063();
            // Consecutive samples in the same cell are tested once.
            if (cell == last) continue;
            last = cell;
            class_2680 s = level.method_8477(pos) ? level.method_8320(pos) : null;
            if (s != null && layer(level, pos, s)) {
                // Test the line against the actual shape of the layer.
                if (s.method_26220(level, pos).method_1092(from, to, pos) != null) return false;
            } else if (step(level, pos, null, false) != 1) {
                return false;
            }
        }
        return true;
    }

    /** A non-solid block, other than a door, trapdoor or fence gate, whose shape fully covers its top or bottom face. */
    private static boolean layer(class_1937 level, class_2338 pos, class_2680 state) {
        if (state.method_26215() || state.method_26204() instanceof class_2323
                || state.method_26204() instanceof class_2533
                || state.method_26204() instanceof class_2349) return false;
        if (state.method_26234(level, pos)) return false;
        var shape = state.method_26220(level, pos);
        return class_2248.method_9501(shape, class_2350.field_11036)
                || class_2248.method_9501(shape, class_2350.field_11033);
    }

    /** What one flood produced. */
    private static final class Field {
        final Long2IntOpenHashMap cost = new Long2IntOpenHashMap();
        final Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        final LongOpenHashSet muffled = new LongOpenHashSet();
        long origin;

        /**
         * Where a listener at {@code to} places a sound that arrived at {@code cell}:
         * walks back along the route while the listener still has a clear line to it.
         */
        class_243 apparent(class_1937 level, long cell, class_243 to) {
            class_243 best = class_2338.method_10092(cell).method_46558();
            long at = cell;
            // Walks back at most 96 steps, stopping at the origin or at the first parent the
            // listener cannot see. The arrival cell is kept even if it is not visible.
            for (int i = 0; i < 96 && at != origin && parent.containsKey(at); i++) {
                at = parent.get(at);
                class_243 candidate = class_2338.method_10092(at).method_46558();
                if (!clear(level, to, candidate)) break;
                best = candidate;
            }
            return best;
        }
    }

    /**
     * Dijkstra outward from {@code start}, stopping once every target has been
     * settled or the cost or cell budget is spent.
     */
    private static Field search(class_1937 level, class_2338 start, int maxCost, long[] targets, int maxCells) {
        Field f = new Field();
        f.origin = start.method_10063();
        LongOpenHashSet want = new LongOpenHashSet(targets);
        // Frontier bucketed by cost.
        LongArrayList[] buckets = new LongArrayList[maxCost + GLASS + 2];
        f.cost.defaultReturnValue(Integer.MAX_VALUE);
        f.cost.put(f.origin, 0);
        bucket(buckets, 0).add(f.origin);
        class_2338.class_2339 pos = new class_2338.class_2339();
        int found = 0;
        // The cell budget is checked only between cost levels, so one level's expansion can take
        // the field past maxCells.
        for (int c = 0; c <= maxCost && found < want.size() && f.cost.size() < maxCells; c++) {
            LongArrayList list = buckets[c];
            if (list == null) continue;
            // Every step costs at least 1, so nothing is ever appended to the bucket being read
            // and indexing by size stays valid.
            for (int i = 0; i < list.size(); i++) {
                long cell = list.getLong(i);
                // A cell can sit in several buckets after its cost drops; only the entry matching
                // its current cost is expanded, so each cell is settled once.
                if (f.cost.get(cell) != c) continue;
                if (want.contains(cell)) found++;
                boolean inMuffle = f.muffled.contains(cell);
                int cx = class_2338.method_10061(cell), cy = class_2338.method_10071(cell), cz = class_2338.method_10083(cell);
                // Leaving a layer cell is not allowed through a face its shape fully covers.
                pos.method_10103(cx, cy, cz);
                class_2680 here = level.method_8320(pos);
                class_265 walls = layer(level, pos, here) ? here.method_26220(level, pos) : null;
                for (class_2350 dir : DIRS) {
                    // Leaving a layer cell through a face its shape fully covers is not allowed.
                    if (walls != null && class_2248.method_9501(walls, dir)) continue;
                    pos.method_10103(cx + dir.method_10148(), cy + dir.method_10164(), cz + dir.method_10165());
                    long next = pos.method_10063();
                    int step = step(level, pos, dir, want.contains(next));
                    if (step < 0) continue;
                    int nc = c + step;
                    // Unseen cells read as Integer.MAX_VALUE here, so any cost within maxCost wins
                    // over them.
                    if (nc > maxCost || nc >= f.cost.get(next)) continue;
                    f.cost.put(next, nc);
                    f.parent.put(next, cell);
                    // Muffled once any step on the route cost more than 1.
                    if (inMuffle || step > 1) f.muffled.add(next); else f.muffled.remove(next);
                    bucket(buckets, nc).add(next);
                }
            }
            // A bucket is released once its cost level is done.
            buckets[c] = null;
        }
        return f;
    }

    private static final class_2350[] DIRS = class_2350.values();

    private static LongArrayList bucket(LongArrayList[] buckets, int c) {
        if (buckets[c] == null) buckets[c] = new LongArrayList();
        return buckets[c];
    }

    /** What moving into a cell costs; -1 if sound cannot enter it. */
    private static int step(class_1937 level, class_2338 pos, class_2350 dir, boolean target) {
        // Unloaded cells cannot be entered.
        if (!level.method_8477(pos)) return -1;
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) return 1;
        // Doors, trapdoors and fence gates: cheap when open, costly when closed.
        if (state.method_26204() instanceof class_2323 || state.method_26204() instanceof class_2533
                || state.method_26204() instanceof class_2349)
            return state.method_61767(class_2741.field_12537, false) ? 1 : 8;
        if (!state.method_26234(level, pos)) {
            // A layer blocks only when its shape fully covers the face being entered.
            if (dir != null && layer(level, pos, state)
                    && class_2248.method_9501(state.method_26220(level, pos), dir.method_10153())) return -1;
            return 1;
        }
        // These blocks cost 11 and, unlike other solid blocks, are enterable even when no listener
        // is there.
        if (state.method_26204() instanceof class_8923) return 11;
        // Other solid blocks can only be entered when they hold a listener.
        return target ? 4 : -1;
    }
}
