// Stand-in for Minecraft's Random (class_5819): only the members this mod calls.
package net.minecraft;

public interface class_5819 {
	static class_5819 method_43047() {
		return new Seeded(new java.util.Random().nextLong());
	}

	static class_5819 method_43049(long seed) {
		return new Seeded(seed);
	}

	int method_43048(int bound);

	long method_43055();

	boolean method_43056();

	float method_43057();

	double method_43058();

	double method_43059();

	// A seeded generator over java.util.Random (not Minecraft's own algorithm).
	final class Seeded implements class_5819 {
		private final java.util.Random random;

		Seeded(long seed) {
			this.random = new java.util.Random(seed);
		}

		@Override
		public int method_43048(int bound) {
			if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
			return random.nextInt(bound);
		}

		@Override
		public long method_43055() {
			return random.nextLong();
		}

		@Override
		public boolean method_43056() {
			return random.nextBoolean();
		}

		@Override
		public float method_43057() {
			return random.nextFloat();
		}

		@Override
		public double method_43058() {
			return random.nextDouble();
		}

		@Override
		public double method_43059() {
			return random.nextGaussian();
		}
	}
}
