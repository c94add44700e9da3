package ru.jalvifen.maniac;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2533;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_7923;

/**
 * Flood-filled walking grid of the area a Maniac patrols.
 * <p>
 * The reachable cells are also sieved into buckets, each of which keeps one
 * waypoint, so the patrol spreads across the whole area.
 */
public final class NavGrid {

    /** Upper bound on the number of cells a grid may hold. */
    private static final int MAX_CELLS = 80_000;

    /** Edge length of a waypoint bucket. */
    private static final int BUCKET = 5;

    /** Answers whether a cell may not be entered. */
    public interface Blocker {
        boolean blocked(int x, int y, int z);
    }

    /**
     * Default blocker. build swaps it for the duration of one flood and restores it in a finally
     * block, so standable and passBody always read the blocker of the build in progress.
     */
    private static Blocker blocker = ManiacManager::isBlockedForManiac;

    /** Patrol waypoints, one per bucket. */
    public final List<class_2338> waypoints;

    /**
     * Every reachable stand position, as packed long keys. Cells queued but never expanded because
     * of MAX_CELLS are still here; they just have no outgoing edges.
     */
    private final LongOpenHashSet cells;
    /**
     * Directed adjacency: an edge exists only from the cell it was found from. A drop can
     * therefore be walkable one way but not back.
     */
    private final Long2ObjectOpenHashMap<LongArrayList> edges;

    /**
     * Takes the collections as given, with no copy; nothing else holds them afterwards.
     */
    private NavGrid(List<class_2338> waypoints, LongOpenHashSet cells, Long2ObjectOpenHashMap<LongArrayList> edges) {
        this.waypoints = waypoints;
        this.cells = cells;
        this.edges = edges;
    }

    /** Shortest walking route between two stand positions, or null when the grid does not connect them. */
    public List<class_2338> route(class_2338 from, class_2338 to) {
        long start = from.method_10063();
        long goal = to.method_10063();
        if (!cells.contains(start) || !cells.contains(goal)) {
            return null;
        }
        // Breadth-first search over unweighted edges, so the first parent recorded is on a
        // fewest-steps route. Start maps to itself so the walk back knows where to stop.
        Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        parent.put(start, start);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start);
        while (!queue.isEmpty()) {
            long cur = queue.dequeueLong();
            if (cur == goal) {
                break;
            }
            LongArrayList next = edges.get(cur);
            if (next == null) {
                continue;
            }
            for (int i = 0; i < next.size(); i++) {
                long n = next.getLong(i);
                if (!parent.containsKey(n)) {
                    parent.put(n, cur);
                    queue.enqueue(n);
                }
            }
        }
        // The goal was never discovered, so no route exists.
        if (!parent.containsKey(goal)) {
            return null;
        }
        List<class_2338> path = new ArrayList<>();
        // Walks parents back from goal to start, then reverses. Both endpoints are included; from
        // equal to to gives a one-element list.
        long cur = goal;
        while (true) {
            path.add(class_2338.method_10092(cur));
            if (cur == start) {
                break;
            }
            cur = parent.get(cur);
        }
        Collections.reverse(path);
        return path;
    }

    /** Cells within a number of steps of {@code from}, with that distance. */
    public Long2IntOpenHashMap around(class_2338 from, int maxSteps) {
        // A start outside the grid yields an empty map. Cells at exactly maxSteps are recorded but
        // not expanded, so maxSteps 0 yields only the start.
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        long start = from.method_10063();
        if (!cells.contains(start)) {
            return dist;
        }
        dist.put(start, 0);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start);
        while (!queue.isEmpty()) {
            long cur = queue.dequeueLong();
            int d = dist.get(cur);
            if (d >= maxSteps) {
                continue;
            }
            LongArrayList next = edges.get(cur);
            if (next == null) {
                continue;
            }
            for (int i = 0; i < next.size(); i++) {
                long n = next.getLong(i);
                if (!dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    queue.enqueue(n);
                }
            }
        }
        return dist;
    }

    public void forEachCell(LongConsumer action) {
        cells.forEach(action);
    }

    public int cellCount() {
        return cells.size();
    }

    public boolean contains(class_2338 pos) {
        return cells.contains(pos.method_10063());
    }

    /** Closest stand position to a point, with vertical distance weighted more heavily. */
    public class_2338 nearestCell(class_2338 around, int radius) {
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        // p is mutated on every iteration, so the kept value is taken with method_10062 rather
        // than p itself. Ties keep the first cell found, with the lowest dy first. Returns null
        // when the 7-high box holds no cell.
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    p.method_10103(around.method_10263() + dx, around.method_10264() + dy, around.method_10260() + dz);
                    if (cells.contains(p.method_10063())) {
                        // Adds 4·dy² to the distance, e.g. a cell 2 blocks up costs 16 extra.
                        double d = p.method_10262(around) + dy * dy * 4.0;
                        if (d < bestDist) {
                            bestDist = d;
                            best = p.method_10062();
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Builds the grid from {@code spawn}, bounded to the patrol box, with the Maniac's own blocker. */
    public static NavGrid build(class_3218 level, class_2338 spawn, class_238 bounds) {
        return build(level, List.of(spawn), bounds, ManiacManager::isBlockedForManiac);
    }

    /**
     * Builds one grid flooded from several start positions.
     *
     * @param blocked which cells the grid may not cross
     */
    public static NavGrid build(class_3218 level, List<class_2338> starts, class_238 bounds, Blocker blocked) {
        // The finally block restores the previous blocker even if flood throws.
        Blocker previous = blocker;
        blocker = blocked;
        try {
            return flood(level, starts, bounds);
        } finally {
            blocker = previous;
        }
    }

    private static NavGrid flood(class_3218 level, List<class_2338> starts, class_238 bounds) {
        LongOpenHashSet seen = new LongOpenHashSet();
        Long2ObjectOpenHashMap<LongArrayList> edges = new Long2ObjectOpenHashMap<>();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

        // Starts that cannot be settled are skipped, and starts settling on the same cell are
        // queued once. If none settle, the grid is empty.
        for (class_2338 start : starts) {
            class_2338 origin = settle(level, start, bounds);
            if (origin != null && seen.add(origin.method_10063())) {
                queue.enqueue(origin.method_10063());
            }
        }

        class_2338.class_2339 n = new class_2338.class_2339();
        // The cap is checked per dequeue, so one expansion can still push seen a few cells past
        // MAX_CELLS.
        while (!queue.isEmpty() && seen.size() < MAX_CELLS) {
            class_2338 cur = class_2338.method_10092(queue.dequeueLong());
            for (class_2350 dir : class_2350.class_2353.field_11062) {
                // Height order: level first, then one up, then drops of 1 to 3. The first
                // standable height wins, so walking beats climbing and climbing beats dropping.
                for (int dy : new int[] {0, 1, -1, -2, -3}) {
                    n.method_10103(cur.method_10263() + dir.method_10148(), cur.method_10264() + dy,
                            cur.method_10260() + dir.method_10165());
                    // The whole column is abandoned at the first height whose block centre lies
                    // outside bounds.
                    if (!bounds.method_1008(n.method_10263() + 0.5, n.method_10264() + 0.5, n.method_10260() + 0.5)) {
                        break;
                    }
                    if (dy == 1 && !passBody(level, cur.method_10086(2))) {
                        continue; // no head clearance for a rise
                    }
                    // A drop needs the column in front clear from body height down to the landing.
                    if (dy < 0) {
                        boolean open = true;
                        // Example: for dy = -2, heights -1, 0 and +1 relative to cur are checked
                        // in the front column; the landing itself is left to standable. One
                        // blocked block ends the column, since every lower landing needs the same
                        // blocks clear.
                        for (int k = dy + 1; k <= 1; k++) {
                            if (!passBody(level, new class_2338(n.method_10263(), cur.method_10264() + k, n.method_10260()))) {
                                open = false;
                                break;
                            }
                        }
                        if (!open) {
                            break;
                        }
                    }
                    if (standable(level, n)) {
                        long key = n.method_10063();
                        if (seen.add(key)) {
                            queue.enqueue(key);
                        }
                        edges.computeIfAbsent(cur.method_10063(), k -> new LongArrayList()).add(key);
                        break; // the most direct floor in this column
                    }
                    // Only dy 0 with an impassable foot block falls through. Drops would need that
                    // block clear, so after the step-up attempt the column is closed.
                    if (dy != 0 || passBody(level, n)) {
                        continue; // keep looking for a floor at another height
                    }
                    // Blocked at foot level: try stepping up onto the block in front.
                    n.method_10103(cur.method_10263() + dir.method_10148(), cur.method_10264() + 1,
                            cur.method_10260() + dir.method_10165());
                    // Same head-clearance rule as the dy 1 case.
                    if (passBody(level, cur.method_10086(2)) && standable(level, n)) {
                        long key = n.method_10063();
                        if (seen.add(key)) {
                            queue.enqueue(key);
                        }
                        edges.computeIfAbsent(cur.method_10063(), k -> new LongArrayList()).add(key);
                    }
                    break;
                }
            }
        }

        // Waypoints are drawn from every seen cell, including unexpanded ones.
        return new NavGrid(pickWaypoints(level, seen), seen, edges);
    }

    /** Finds a standable position near a start, in rings of growing radius, searching down first, then up. */
    private static class_2338 settle(class_3218 level, class_2338 start, class_238 bounds) {
        // Square rings by Chebyshev radius: 1, 8 and 16 columns. The first standable hit is
        // returned, with straight below the start tried first.
        for (int r = 0; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = 0; dy >= -4; dy--) {
                        class_2338 p = start.method_10069(dx, dy, dz);
                        if (standable(level, p)) {
                            return p;
                        }
                    }
                    for (int dy = 1; dy <= 3; dy++) {
                        class_2338 p = start.method_10069(dx, dy, dz);
                        if (standable(level, p)) {
                            return p;
                        }
                    }
                }
            }
        }
        JalvifenManiac.LOGGER.warn("Maniac spawn {} is not standable; patrol grid is empty", start);
        return null;
    }

    /** One stand position per 5x5x5 bucket, preferring cells open on all sides and near the bucket centre. */
    private static List<class_2338> pickWaypoints(class_3218 level, LongOpenHashSet cells) {
        Long2ObjectOpenHashMap<long[]> best = new Long2ObjectOpenHashMap<>();
        for (long key : cells) {
            class_2338 p = class_2338.method_10092(key);
            int bx = Math.floorDiv(p.method_10263(), BUCKET);
            int bz = Math.floorDiv(p.method_10260(), BUCKET);
            // The +2 shifts vertical bucket borders, e.g. y -2..2 share by 0 and y 3..7 share by
            // 1.
            int by = Math.floorDiv(p.method_10264() + 2, BUCKET);
            long bucket = class_2338.method_10064(bx, by, bz);
            double cx = bx * BUCKET + BUCKET / 2.0;
            double cz = bz * BUCKET + BUCKET / 2.0;

            int open = 0;
            for (class_2350 d : class_2350.class_2353.field_11062) {
                if (cells.contains(p.method_10093(d).method_10063())) {
                    open++;
                }
            }
            // The horizontal offset of a block centre from the bucket centre is at most 2 on each
            // axis, so the distance term is at most 8·10 = 80. It never outweighs one missing open
            // side (1000). Example: x=10, z=12 in bucket (2,2) has centre 12.5, 12.5, so the
            // distance term is 4·10 = 40.
            long score = (long) ((4 - open) * 1000
                    + ((p.method_10263() + 0.5 - cx) * (p.method_10263() + 0.5 - cx)
                    + (p.method_10260() + 0.5 - cz) * (p.method_10260() + 0.5 - cz)) * 10.0);

            long[] cur = best.get(bucket);
            // Strict < keeps the first of equal scores in set iteration order. The result list
            // also follows map order, not position.
            if (cur == null || score < cur[1]) {
                best.put(bucket, new long[] {key, score});
            }
        }

        List<class_2338> result = new ArrayList<>();
        for (long[] v : best.values()) {
            result.add(class_2338.method_10092(v[0]));
        }
        return result;
    }

    /** A position a body can stand at: two passable blocks over a solid surface, or on a low block. */
    static boolean standable(class_3218 level, class_2338 p) {
        if (blocker.blocked(p.method_10263(), p.method_10264(), p.method_10260())) {
            return false;
        }
        // The body is two blocks tall: p and the block above it.
        if (!passBody(level, p) || !passBody(level, p.method_10084())) {
            return false;
        }
        class_2338 under = p.method_10074();
        class_2680 below = level.method_8320(under);
        if (below.method_26204() instanceof class_2323 || obstacle(level, under, below)) {
            return false;
        }
        class_265 shape = below.method_26220(level, under);
        // isLow tests the block at p itself, so a cell on a low block counts even when the floor
        // below has no collision.
        return (!shape.method_1110() && shape.method_1105(class_2350.class_2351.field_11052) > 0.2) || isLow(level, p);
    }

    /** Per block, whether it belongs to a namespace other than minecraft. */
    private static final Map<class_2248, Boolean> FOREIGN = new ConcurrentHashMap<>();

    /**
     * Whether a block makes a bad floor: a modded block with collision higher than 0.2, or a
     * vanilla one that is neither a full cube nor covers the whole footprint at least 0.8 high.
     */
    public static boolean obstacle(class_1922 level, class_2338 p, class_2680 state) {
        // A state for which method_26215 holds is never an obstacle.
        if (state.method_26215()) {
            return false;
        }
        class_2248 block = state.method_26204();
        if (block instanceof class_2323 || block instanceof class_2349 || block instanceof class_2533
                || block instanceof class_2510
                || block instanceof class_2482) {
            // These block types never count as obstacles.
            return false;
        }
        class_265 shape = state.method_26220(level, p);
        // Uses the same 0.2 threshold as passBody, so nothing a body can pass through counts as a
        // bad floor.
        if (shape.method_1110() || shape.method_1105(class_2350.class_2351.field_11052) <= 0.2) {
            return false;
        }
        // Cached per block. A non-minecraft block with collision above 0.2 is an obstacle even as
        // a full cube, because this check runs before method_9614.
        if (FOREIGN.computeIfAbsent(block, b -> !"minecraft".equals(
                class_7923.field_41175.method_10221(b).method_12836())).booleanValue()) {
            return true;
        }
        if (class_2248.method_9614(shape)) {
            return false;
        }
        class_238 b = shape.method_1107();
        // Tests only the bounding box. Example: a box covering the full footprint 0.875 high
        // passes, while one only 0.5 high is an obstacle.
        return !(b.field_1323 <= 0.01 && b.field_1321 <= 0.01 && b.field_1320 >= 0.99 && b.field_1324 >= 0.99
                && b.field_1325 >= 0.8);
    }

    /** A block with some collision, but no higher than 0.2. */
    private static boolean isLow(class_3218 level, class_2338 p) {
        class_2680 state = level.method_8320(p);
        class_265 shape = state.method_26220(level, p);
        return !shape.method_1110() && shape.method_1105(class_2350.class_2351.field_11052) <= 0.2;
    }

    /** Whether a body can occupy this block. */
    static boolean passBody(class_3218 level, class_2338 p) {
        if (blocker.blocked(p.method_10263(), p.method_10264(), p.method_10260())) {
            return false;
        }
        class_2680 state = level.method_8320(p);
        // A class_2323 block is passable if tagged field_15494, if method_30841 holds, or if
        // IronDoorGoal.openable finds it.
        if (state.method_26204() instanceof class_2323 door) {
            return state.method_26164(class_3481.field_15494) || door.method_30841(state)
                    || IronDoorGoal.openable(level, p) != null;
        }
        if (state.method_26204() instanceof class_2349) {
            // A class_2349 block is passable only while its field_11026 property is true.
            return state.method_11654(class_2349.field_11026);
        }
        if (!state.method_26227().method_15769() && state.method_26227().method_15767(class_3486.field_15518)) {
            return false;
        }
        class_265 shape = state.method_26220(level, p);
        // Collision up to 0.2 high does not block the body; this matches isLow and the floor test
        // in standable.
        return shape.method_1110() || shape.method_1105(class_2350.class_2351.field_11052) <= 0.2;
    }
}
