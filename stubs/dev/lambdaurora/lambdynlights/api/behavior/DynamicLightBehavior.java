// Stand-in for LambDynamicLights' DynamicLightBehavior: a custom light source, its light per block and its bounds.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.class_2338;

public interface DynamicLightBehavior {
	// Light level 0..15 at a block; falloffRatio scales how fast light fades with distance.
	double lightAtPos(class_2338 pos, double falloffRatio);

	// The blocks outside this box get no light from this source.
	BoundingBox getBoundingBox();

	// True when the light changed since the last call, so the area is lit again.
	boolean hasChanged();

	default boolean isRemoved() {
		return false;
	}

	record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
	}
}
