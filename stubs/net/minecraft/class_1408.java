// Stand-in for Minecraft's EntityNavigation (class_1408): finds a path and walks the mob along it node by node.
package net.minecraft;

import java.util.Set;

public abstract class class_1408 {
	protected final class_1308 field_6684;
	protected final class_1937 field_6677;
	protected class_11 field_6681;
	protected double field_6668;
	protected int field_6675;
	protected class_8 field_6678;
	private final class_13 pathNodeNavigator;
	private class_2338 currentTarget;
	private int currentDistance;
	private float rangeMultiplier = 1.0F;
	private int nodeIndexAtCheck = -1;
	private int nodeSince;
	private int nodeTimeout;
	private class_243 progressFrom;
	private int progressSince;

	public class_1408(class_1308 mob, class_1937 world) {
		this.field_6684 = mob;
		this.field_6677 = world;
		this.pathNodeNavigator = method_6336(class_3532.method_15357(mob.method_45326(class_5134.field_23717) * 16.0));
	}

	// createPathNodeNavigator
	protected abstract class_13 method_6336(int range);

	public void method_23964(float rangeMultiplier) {
		this.rangeMultiplier = rangeMultiplier;
	}

	// setCanOpenDoors
	public void method_70687(boolean canOpenDoors) {
		field_6678.method_20(canOpenDoors);
	}

	// setCanSwim
	public void method_6354(boolean canSwim) {
		field_6678.method_14(canSwim);
	}

	// isAtValidPosition: a path starts from the ground, a fluid or a ride.
	protected boolean method_6358() {
		return field_6684.method_24828() || field_6684.method_52535() || field_6684.method_5765();
	}

	public class_11 method_6348(class_2338 target, int distance) {
		return findPathTo(Set.of(target), distance);
	}

	public class_11 method_6349(double x, double y, double z, int distance) {
		return findPathTo(Set.of(new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z))), distance);
	}

	protected class_11 findPathTo(Set<class_2338> targets, int distance) {
		if (targets.isEmpty() || field_6684.method_23318() < class_1937.BOTTOM_Y || !method_6358()) return null;
		if (field_6681 != null && !field_6681.method_46() && targets.contains(currentTarget)) return field_6681;
		float followRange = (float) field_6684.method_45325(class_5134.field_23717);
		class_11 path = pathNodeNavigator.findPathToAny(new class_9316(field_6677, field_6684), field_6684, targets,
				followRange, distance, rangeMultiplier);
		if (path != null && path.method_48() != null) {
			this.currentTarget = path.method_48();
			this.currentDistance = distance;
		}
		return path;
	}

	public boolean method_6337(double x, double y, double z, double speed) {
		return method_6334(method_6349(x, y, z, 1), speed);
	}

	// startMovingAlong
	public boolean method_6334(class_11 path, double speed) {
		if (path == null) {
			field_6681 = null;
			return false;
		}
		if (path != field_6681) {
			field_6681 = path;
			nodeIndexAtCheck = -1;
			progressFrom = field_6684.method_73189();
			progressSince = field_6675;
		}
		if (method_6357()) return false;
		field_6668 = speed;
		return true;
	}

	public class_11 method_6345() {
		return field_6681;
	}

	public boolean method_6357() {
		return field_6681 == null || field_6681.method_46();
	}

	public boolean method_23966() {
		return !method_6357();
	}

	public void method_6340() {
		field_6681 = null;
	}

	/**
	 * The path is recalculated on every call here, where Minecraft waits 20 world ticks between
	 * recalculations and otherwise only marks one as due.
	 */
	public void method_6356() {
		if (currentTarget == null) return;
		field_6681 = null;
		method_6334(findPathTo(Set.of(currentTarget), currentDistance), field_6668);
	}

	// tick: step past reached nodes, give up on a node that takes too long or when the mob stays put, and send the
	// mob toward the current node.
	public void method_6360() {
		field_6675++;
		if (method_6357()) return;
		class_9 node = field_6681.method_29301();
		double width = field_6684.method_17681();
		double reach = width > 0.75 ? width / 2.0 : 0.75 - width / 2.0;
		double dx = Math.abs(field_6684.method_23317() - (node.field_40 + 0.5));
		double dz = Math.abs(field_6684.method_23321() - (node.field_38 + 0.5));
		double dy = Math.abs(field_6684.method_23318() - node.field_39);
		// The last node is walked to its centre: a walking mob's momentum carries it there once it stops
		// steering (the straight walk here has none).
		if (field_6681.method_39() == field_6681.method_38() - 1) reach = 0.05;
		// Nodes are reached one at a time here, where Minecraft's navigation can also move past a
		// node early when the mob is already heading toward the next.
		if (dx < reach && dz < reach && dy < 1.0) field_6681.method_44();
		if (method_6357()) {
			field_6681 = null;
			return;
		}
		checkTimeouts();
		if (method_6357()) return;
		node = field_6681.method_29301();
		field_6684.method_5962().method_6239(node.field_40 + 0.5, node.field_39, node.field_38 + 0.5, field_6668);
	}

	private void checkTimeouts() {
		double pace = field_6668 * field_6684.method_45325(class_5134.field_23719) * class_1309.GROUND_PACE;
		if (field_6681.method_39() != nodeIndexAtCheck) {
			nodeIndexAtCheck = field_6681.method_39();
			nodeSince = field_6675;
			class_9 node = field_6681.method_29301();
			double d = field_6684.method_73189().method_1022(node.method_35496());
			nodeTimeout = pace > 0 ? (int) (d / pace * 3.0) + 40 : 0;
		}
		if (nodeTimeout > 0 && field_6675 - nodeSince > nodeTimeout) {
			method_6340();
			return;
		}
		if (field_6675 - progressSince >= 100) {
			class_243 here = field_6684.method_73189();
			if (progressFrom != null && here.method_1022(progressFrom) < Math.min(1.5, pace * 25.0)) {
				method_6340();
			}
			progressFrom = here;
			progressSince = field_6675;
		}
	}
}
