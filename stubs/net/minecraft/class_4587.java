// Stand-in for Minecraft's MatrixStack (class_4587): a stack of position and normal matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class class_4587 {
	private final Deque<class_4665> stack = new ArrayDeque<>();

	public class_4587() {
		stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
	}

	// translate
	public void method_46416(float x, float y, float z) {
		stack.getLast().position.translate(x, y, z);
	}

	// scale: the normal matrix takes the inverse scale, normalised, so normals stay unit length.
	public void method_22905(float x, float y, float z) {
		class_4665 top = stack.getLast();
		top.position.scale(x, y, z);
		if (x == y && y == z) {
			if (x < 0f) top.normal.scale(-1f);
			return;
		}
		float ix = 1f / x, iy = 1f / y, iz = 1f / z;
		// An exact cube root is used here, whereas Minecraft uses a fast approximate inverse cube
		// root, so normals can differ very slightly.
		float k = (float) (1.0 / Math.cbrt(Math.abs(ix * iy * iz)));
		top.normal.scale(k * ix, k * iy, k * iz);
	}

	// multiply by a rotation
	public void method_22907(Quaternionfc rotation) {
		class_4665 top = stack.getLast();
		top.position.rotate(rotation);
		top.normal.rotate(rotation);
	}

	// push
	public void method_22903() {
		class_4665 top = stack.getLast();
		stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
	}

	// pop
	public void method_22909() {
		if (stack.size() == 1) throw new IllegalStateException("Pop of the last matrix");
		stack.removeLast();
	}

	// peek
	public class_4665 method_23760() {
		return stack.getLast();
	}

	public static final class class_4665 {
		final Matrix4f position;
		final Matrix3f normal;

		class_4665(Matrix4f position, Matrix3f normal) {
			this.position = position;
			this.normal = normal;
		}

		public Matrix4f method_23761() {
			return position;
		}
	}
}
