// Stand-in for Minecraft's Direction (class_2350): only the members this mod calls.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum class_2350 implements class_3542 {
	field_11033(0, 1, -1, "down", class_2351.field_11052, 0, -1, 0),
	field_11036(1, 0, -1, "up", class_2351.field_11052, 0, 1, 0),
	field_11043(2, 3, 2, "north", class_2351.field_11051, 0, 0, -1),
	field_11035(3, 2, 0, "south", class_2351.field_11051, 0, 0, 1),
	field_11039(4, 5, 1, "west", class_2351.field_11048, -1, 0, 0),
	field_11034(5, 4, 3, "east", class_2351.field_11048, 1, 0, 0);

	private static final class_2350[] BY_HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};

	private final int id;
	private final int opposite;
	private final int horizontal;
	private final String name;
	private final class_2351 axis;
	private final class_2382 vector;

	class_2350(int id, int opposite, int horizontal, String name, class_2351 axis, int x, int y, int z) {
		this.id = id;
		this.opposite = opposite;
		this.horizontal = horizontal;
		this.name = name;
		this.axis = axis;
		this.vector = new class_2382(x, y, z);
	}

	public int method_10146() {
		return id;
	}

	// Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down.
	public int method_10161() {
		return horizontal;
	}

	public class_2351 method_10166() {
		return axis;
	}

	public int method_10148() {
		return vector.method_10263();
	}

	public int method_10164() {
		return vector.method_10264();
	}

	public int method_10165() {
		return vector.method_10260();
	}

	public class_2350 method_10153() {
		return values()[opposite];
	}

	public class_2350 method_10170() {
		return switch (this) {
			case field_11043 -> field_11034;
			case field_11034 -> field_11035;
			case field_11035 -> field_11039;
			case field_11039 -> field_11043;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	/**
	 * This turns clockwise and then takes the opposite, so up and down throw with the clockwise
	 * message, whereas vanilla's own counter-clockwise switch names a CCW facing in its error.
	 */
	public class_2350 method_10160() {
		return method_10170().method_10153();
	}

	// Yaw in degrees that faces this way (south 0, west 90, north 180, east 270).
	public float method_10144() {
		return (horizontal & 3) * 90f;
	}

	// byId: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east (wraps around).
	public static class_2350 method_10143(int id) {
		return values()[Math.floorMod(id, 6)];
	}

	public static class_2350 method_10139(int horizontal) {
		return BY_HORIZONTAL[Math.floorMod(horizontal, 4)];
	}

	// The direction closest to the vector (north for a zero vector).
	public static class_2350 method_10142(double x, double y, double z) {
		class_2350 best = field_11043;
		double bestDot = 0;
		for (class_2350 d : values()) {
			double dot = x * d.method_10148() + y * d.method_10164() + z * d.method_10165();
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		return best;
	}

	@Override
	public String method_15434() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum class_2351 implements class_3542, Predicate<class_2350> {
		field_11048("x"),
		field_11052("y"),
		field_11051("z");

		private final String name;

		class_2351(String name) {
			this.name = name;
		}

		public boolean method_10179() {
			return this != field_11052;
		}

		public double method_10173(double x, double y, double z) {
			return switch (this) {
				case field_11048 -> x;
				case field_11052 -> y;
				case field_11051 -> z;
			};
		}

		@Override
		public boolean test(class_2350 d) {
			return d != null && d.method_10166() == this;
		}

		@Override
		public String method_15434() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public enum class_2353 implements Iterable<class_2350>, Predicate<class_2350> {
		field_11062(field_11043, field_11034, field_11035, field_11039),
		field_11064(field_11036, field_11033);

		private final List<class_2350> members;

		class_2353(class_2350... members) {
			this.members = List.of(members);
		}

		@Override
		public Iterator<class_2350> iterator() {
			return members.iterator();
		}

		@Override
		public boolean test(class_2350 d) {
			return d != null && members.contains(d);
		}
	}
}
