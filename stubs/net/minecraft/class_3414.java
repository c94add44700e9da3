// Stand-in for Minecraft's SoundEvent (class_3414): a sound id with an optional fixed hearing range.
package net.minecraft;

import java.util.Optional;

public record class_3414(class_2960 comp_3319, Optional<Float> comp_3320) {
	// of(id): range grows with volume
	public static class_3414 method_47908(class_2960 id) {
		return new class_3414(id, Optional.empty());
	}

	// getDistanceToTravel: the fixed range, else 16 blocks, scaled up by volumes above 1
	public float method_43044(float volume) {
		return comp_3320.orElse(volume > 1.0F ? 16.0F * volume : 16.0F);
	}
}
