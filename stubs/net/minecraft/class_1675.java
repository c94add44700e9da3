// Stand-in for Minecraft's ProjectileUtil (class_1675): only the members this mod calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

public final class class_1675 {
	private class_1675() {
	}

	// raycast: the nearest entity (other than entity) in box that the segment min..max passes through, closer
	// than maxDistance (squared); an entity whose box holds min is hit at min.
	public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box,
			Predicate<class_1297> predicate, double maxDistance) {
		double best = maxDistance;
		class_1297 hitEntity = null;
		class_243 hitPos = null;
		for (class_1297 other : entity.method_73183().method_8333(entity, box, predicate)) {
			// Minecraft grows each box by the target's targeting margin and handles entities on
			// the caller's own vehicle apart; here neither happens.
			class_238 bounds = other.method_5829();
			if (bounds.method_1006(min)) {
				if (best >= 0.0) {
					hitEntity = other;
					hitPos = min;
					best = 0.0;
				}
				continue;
			}
			Optional<class_243> entry = bounds.method_992(min, max);
			if (entry.isEmpty()) continue;
			double d = min.method_1025(entry.get());
			if (d < best) {
				hitEntity = other;
				hitPos = entry.get();
				best = d;
			}
		}
		return hitEntity == null ? null : new class_3966(hitEntity, hitPos);
	}
}
