// Stand-in for Minecraft's AbstractSoundInstance (class_1102): a sound instance with plain fields.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
	protected final class_2960 field_5448;
	protected final class_3419 field_5447;
	protected float field_5442 = 1.0F;
	protected float field_5441 = 1.0F;
	protected double field_5439;
	protected double field_5450;
	protected double field_5449;
	protected boolean field_5446;
	protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
	protected boolean field_18936;

	protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
		this(sound.comp_3319(), category, random);
	}

	/**
	 * The random argument is dropped here; Minecraft keeps it to roll the chosen sound's volume
	 * and pitch, which it multiplies into these fields.
	 */
	protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
		this.field_5448 = id;
		this.field_5447 = category;
	}

	@Override
	public class_2960 method_4775() {
		return field_5448;
	}

	@Override
	public class_3419 method_4774() {
		return field_5447;
	}

	@Override
	public boolean method_4786() {
		return field_5446;
	}

	@Override
	public boolean method_4787() {
		return field_18936;
	}

	@Override
	public float method_4781() {
		return field_5442;
	}

	@Override
	public float method_4782() {
		return field_5441;
	}

	@Override
	public double method_4784() {
		return field_5439;
	}

	@Override
	public double method_4779() {
		return field_5450;
	}

	@Override
	public double method_4778() {
		return field_5449;
	}

	@Override
	public String toString() {
		return "SoundInstance[" + field_5448 + "]";
	}
}
