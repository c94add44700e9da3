// Stand-in for Minecraft's AffineTransformation (class_4590): only the members this mod calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class class_4590 {
	private final Vector3f translation;
	private final Quaternionf leftRotation;
	private final Vector3f scale;
	private final Quaternionf rightRotation;

	// Missing parts are the identity: no move, no turn, scale 1.
	public class_4590(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
		this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
		this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
		this.scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
		this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
	}

	public static class_4590 method_22931() {
		return new class_4590(null, null, null, null);
	}

	public Vector3f method_35865() {
		return new Vector3f(translation);
	}

	public Quaternionf method_22937() {
		return new Quaternionf(leftRotation);
	}

	public Vector3f method_35866() {
		return new Vector3f(scale);
	}

	public Quaternionf method_35867() {
		return new Quaternionf(rightRotation);
	}

	/**
	 * Equality here compares the four stored parts, while Minecraft's class compares their
	 * composed matrix, so parts that compose to the same matrix are equal there but not here.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof class_4590 t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
				&& t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(translation, leftRotation, scale, rightRotation);
	}

	@Override
	public String toString() {
		return "Transformation[translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
				+ ", rightRotation=" + rightRotation + "]";
	}
}
