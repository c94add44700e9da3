// Stand-in for Minecraft's PlaySoundS2CPacket (class_2767): tells a client to play a sound at a point.
package net.minecraft;

import java.util.Locale;

public class class_2767 implements class_2596<class_2602> {
	private final class_6880<class_3414> sound;
	private final class_3419 category;
	// positions travel as eighths of a block, as on the wire
	private final int fixedX;
	private final int fixedY;
	private final int fixedZ;
	private final float volume;
	private final float pitch;

	/**
	 * The seed is dropped here; Minecraft's packet keeps it and sends it along with the sound.
	 */
	public class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z, float volume, float pitch, long seed) {
		this.sound = sound;
		this.category = category;
		this.fixedX = (int) (x * 8.0);
		this.fixedY = (int) (y * 8.0);
		this.fixedZ = (int) (z * 8.0);
		this.volume = volume;
		this.pitch = pitch;
	}

	// getSound
	public class_6880<class_3414> method_11894() {
		return sound;
	}

	public class_3419 method_11888() {
		return category;
	}

	public double method_11890() {
		return fixedX / 8.0F;
	}

	public double method_11889() {
		return fixedY / 8.0F;
	}

	public double method_11893() {
		return fixedZ / 8.0F;
	}

	public float method_11891() {
		return volume;
	}

	public float method_11892() {
		return pitch;
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "PlaySound %s %s at %.2f %.2f %.2f volume %.2f pitch %.2f",
				sound.comp_349().comp_3319(), category.method_14840(), fixedX / 8.0F, fixedY / 8.0F, fixedZ / 8.0F, volume, pitch);
	}
}
