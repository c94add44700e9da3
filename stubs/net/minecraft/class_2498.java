// Stand-in for Minecraft's BlockSoundGroup (class_2498): only the members this mod calls.
package net.minecraft;

public class class_2498 {
	public static final class_2498 field_11544 = of("stone");
	public static final class_2498 field_11547 = of("wood");
	public static final class_2498 field_11543 = of("wool");
	public static final class_2498 field_11533 = of("metal");
	public static final class_2498 field_11537 = of("glass");
	public static final class_2498 field_11529 = of("gravel");

	public final float field_11540;
	public final float field_11534;
	private final class_3414 stepSound;

	/**
	 * Keeps only volume, pitch and the step sound and drops the break, place, hit and fall sounds,
	 * while Minecraft's BlockSoundGroup keeps all five.
	 */
	public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound, class_3414 placeSound,
			class_3414 hitSound, class_3414 fallSound) {
		this.field_11540 = volume;
		this.field_11534 = pitch;
		this.stepSound = stepSound;
	}

	// The five block.<material>.<action> sounds at volume 1, pitch 1.
	private static class_2498 of(String material) {
		return new class_2498(1.0f, 1.0f, sound(material, "break"), sound(material, "step"), sound(material, "place"),
				sound(material, "hit"), sound(material, "fall"));
	}

	private static class_3414 sound(String material, String action) {
		return class_3414.method_47908(class_2960.method_60655("minecraft", "block." + material + "." + action));
	}

	public float method_10597() {
		return field_11540;
	}

	public float method_10599() {
		return field_11534;
	}

	public class_3414 method_10594() {
		return stepSound;
	}
}
