// Stand-in for Minecraft's PathNodeNavigator (class_13): an A* search over the cells the node maker allows.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class class_13 {
	private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
	private static final int MAX_DROP = 3;

	private final class_8 nodeMaker;
	private final int range;

	public class_13(class_8 nodeMaker, int range) {
		this.nodeMaker = nodeMaker;
		this.range = range;
	}

	// findPathToAny: the cheapest walk to a cell within `distance` (Manhattan) of a target, searching at most range
	// times rangeMultiplier cells and no farther than followRange; when no target is reached, the walk to the
	// visited cell closest to one (reachesTarget false). Null when the mob stands nowhere a path can start.
	public class_11 findPathToAny(class_9316 context, class_1308 mob, Set<class_2338> targets, float followRange,
			int distance, float rangeMultiplier) {
		nodeMaker.init(context, mob);
		try {
			return search(context, mob, targets, followRange, distance, (int) (range * rangeMultiplier));
		} finally {
			nodeMaker.method_19();
		}
	}

	private class_11 search(class_9316 context, class_1308 mob, Set<class_2338> targets, float followRange, int distance,
			int maxVisited) {
		if (targets.isEmpty()) return null;
		Map<Long, class_7> types = new HashMap<>();
		class_9 start = startNode(context, mob, types);
		if (start == null) return null;
		Map<Long, Float> cost = new HashMap<>();
		Map<Long, class_9> nodes = new HashMap<>();
		PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Float.compare((Float) a[1], (Float) b[1]));
		cost.put(key(start), 0.0F);
		nodes.put(key(start), start);
		open.add(new Object[] {start, heuristic(start, targets)});
		class_9 best = start;
		float bestH = heuristic(start, targets);
		class_9 reached = null;
		int visited = 0;
		while (!open.isEmpty() && visited < Math.max(1, maxVisited)) {
			class_9 node = (class_9) open.poll()[0];
			float g = cost.get(key(node));
			visited++;
			if (isReached(node, targets, distance)) {
				reached = node;
				break;
			}
			float h = heuristic(node, targets);
			if (h < bestH) {
				bestH = h;
				best = node;
			}
			for (class_9 next : neighbours(context, node, types)) {
				float step = node.method_31(next) + next.field_42;
				float ng = g + step;
				// The follow-range cap here counts penalties too. Minecraft compares follow range
				// with the plain walked length and leaves penalties out.
				if (ng >= followRange) continue;
				long k = key(next);
				Float old = cost.get(k);
				if (old != null && old <= ng) continue;
				cost.put(k, ng);
				next.field_35 = node;
				nodes.put(k, next);
				open.add(new Object[] {next, ng + heuristic(next, targets)});
			}
		}
		class_9 end = reached != null ? reached : best;
		class_2338 target = nearestTarget(end, targets);
		List<class_9> path = new ArrayList<>();
		for (class_9 n = end; n != null; n = n.field_35) path.add(n);
		Collections.reverse(path);
		return new class_11(path, target, reached != null);
	}

	/**
	 * The start cell comes from this stub's own standable test at the mob's feet, then one above,
	 * then one below. Minecraft asks the node maker for the start node.
	 */
	private class_9 startNode(class_9316 context, class_1308 mob, Map<Long, class_7> types) {
		int x = class_3532.method_15357(mob.method_23317());
		int y = class_3532.method_15357(mob.method_23318() + 0.01);
		int z = class_3532.method_15357(mob.method_23321());
		for (int dy : new int[] {0, 1, -1}) {
			class_9 n = standable(context, x, y + dy, z, types);
			if (n != null) return n;
		}
		class_9 n = new class_9(x, y, z);
		n.field_43 = type(context, x, y, z, types);
		return n.field_43.method_11() < 0.0F ? null : n;
	}

	/**
	 * Neighbours come from this stub's own rules: diagonals without cutting corners, one step up
	 * on straight moves only, and drops of up to three. The node maker only supplies the cell
	 * types. Minecraft's navigator takes its successors from the node maker.
	 */
	private List<class_9> neighbours(class_9316 context, class_9 node, Map<Long, class_7> types) {
		List<class_9> out = new ArrayList<>();
		int height = Math.max(1, (int) Math.ceil(context.mob().method_17682()));
		boolean headRoom = passable(context, node.field_40, node.field_39 + height, node.field_38, types);
		for (int[] d : DIRECTIONS) {
			int nx = node.field_40 + d[0], nz = node.field_38 + d[1];
			if (d[0] != 0 && d[1] != 0) {
				// no cutting corners: both side cells must be open at this height
				if (!passable(context, node.field_40 + d[0], node.field_39, node.field_38, types)
						|| !passable(context, node.field_40, node.field_39, node.field_38 + d[1], types)) continue;
			}
			class_9 n = standable(context, nx, node.field_39, nz, types);
			if (n == null && headRoom && d[0] * d[1] == 0) n = standable(context, nx, node.field_39 + 1, nz, types);
			if (n == null && passable(context, nx, node.field_39, nz, types)) {
				for (int drop = 1; drop <= MAX_DROP && n == null; drop++) {
					n = standable(context, nx, node.field_39 - drop, nz, types);
					if (n == null && !passable(context, nx, node.field_39 - drop, nz, types)) break;
				}
			}
			if (n != null) out.add(n);
		}
		return out;
	}

	// A cell the mob fits in and has ground under.
	private class_9 standable(class_9316 context, int x, int y, int z, Map<Long, class_7> types) {
		class_7 t = type(context, x, y, z, types);
		if (t.method_11() < 0.0F || t == class_7.field_7) return null;
		class_9 n = new class_9(x, y, z);
		n.field_43 = t;
		n.field_42 = t.method_11();
		return n;
	}

	private boolean passable(class_9316 context, int x, int y, int z, Map<Long, class_7> types) {
		return type(context, x, y, z, types).method_11() >= 0.0F;
	}

	private class_7 type(class_9316 context, int x, int y, int z, Map<Long, class_7> types) {
		return types.computeIfAbsent(class_2338.method_10064(x, y, z), k -> nodeMaker.nodeTypeFor(context, x, y, z));
	}

	private static long key(class_9 n) {
		return class_2338.method_10064(n.field_40, n.field_39, n.field_38);
	}

	private static boolean isReached(class_9 node, Set<class_2338> targets, int distance) {
		for (class_2338 t : targets) if (node.method_21654(t) <= distance) return true;
		return false;
	}

	private static float heuristic(class_9 node, Set<class_2338> targets) {
		float best = Float.MAX_VALUE;
		for (class_2338 t : targets) best = Math.min(best, node.method_21653(t));
		return best;
	}

	private static class_2338 nearestTarget(class_9 node, Set<class_2338> targets) {
		class_2338 best = null;
		float d = Float.MAX_VALUE;
		for (class_2338 t : targets) {
			float e = node.method_21653(t);
			if (e < d) {
				d = e;
				best = t;
			}
		}
		return best;
	}
}
