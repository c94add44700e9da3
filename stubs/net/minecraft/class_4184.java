// Stand-in for Minecraft's Camera (class_4184): where the view is and which way it looks, from the focused entity.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
	private static final float THIRD_PERSON_DISTANCE = 4.0F;

	private boolean ready;
	private class_1922 area;
	private class_1297 focusedEntity;
	private class_243 pos = class_243.field_1353;
	private class_2338 blockPos = class_2338.field_10980;
	private final Vector3f horizontalPlane = new Vector3f(0.0F, 0.0F, -1.0F);
	private final Vector3f verticalPlane = new Vector3f(0.0F, 1.0F, 0.0F);
	private final Vector3f diagonalPlane = new Vector3f(-1.0F, 0.0F, 0.0F);
	private final Quaternionf rotation = new Quaternionf();
	private float pitch;
	private float yaw;
	private boolean thirdPerson;

	// update: at the entity's eyes (between last and this tick's place), looking its way; in third person moved
	// back along the view until a block is in the way (turned round for the front view).
	public void method_19321(class_1937 world, class_1297 entity, boolean thirdPerson, boolean inverseView, float tickDelta) {
		this.ready = true;
		this.area = world;
		this.focusedEntity = entity;
		this.thirdPerson = thirdPerson;
		method_19325(lerpAngle(tickDelta, entity.field_5982, entity.method_36454()),
				lerp(tickDelta, entity.field_6004, entity.method_36455()));
		method_19322(new class_243(lerp(tickDelta, entity.field_6014, entity.method_23317()),
				lerp(tickDelta, entity.field_6036, entity.method_23318()) + entity.method_5751(),
				lerp(tickDelta, entity.field_5969, entity.method_23321())));
		if (thirdPerson) {
			if (inverseView) method_19325(yaw + 180.0F, -pitch);
			// Only one ray, from the eye out to a distance of 4, is cast here. Minecraft scales
			// that distance by a living entity's scale, casts eight rays from points just off the
			// centre, and keeps the shortest hit.
			float back = clipToSpace(THIRD_PERSON_DISTANCE);
			method_19322(pos.method_1020(forward().method_1021(back)));
		}
	}

	// How far the camera may go back from pos before a block's outline stops it.
	private float clipToSpace(float distance) {
		if (area == null) return distance;
		class_243 back = forward().method_1021(-distance);
		class_3965 hit = area.method_17742(new class_3959(pos, pos.method_1019(back), class_3959.class_3960.field_23142,
				class_3959.class_242.field_1348, focusedEntity));
		if (hit.method_17783() == class_239.class_240.field_1333) return distance;
		return (float) Math.max(0.0, hit.method_17784().method_1022(pos) - 0.1);
	}

	private class_243 forward() {
		return new class_243(horizontalPlane.x(), horizontalPlane.y(), horizontalPlane.z());
	}

	private static double lerp(float delta, double start, double end) {
		return start + delta * (end - start);
	}

	private static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	private static float lerpAngle(float delta, float start, float end) {
		return start + delta * class_3532.method_15393(end - start);
	}

	// setRotation: the three view vectors turn with yaw and pitch (forward matches the entity's look vector).
	protected void method_19325(float yaw, float pitch) {
		this.pitch = pitch;
		this.yaw = yaw;
		rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F), -pitch * ((float) Math.PI / 180.0F), 0.0F);
		new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation, horizontalPlane);
		new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation, verticalPlane);
		new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation, diagonalPlane);
	}

	// setPos
	protected void method_19322(class_243 pos) {
		this.pos = pos;
		this.blockPos = new class_2338(class_3532.method_15357(pos.field_1352), class_3532.method_15357(pos.field_1351),
				class_3532.method_15357(pos.field_1350));
	}

	// getCameraPos
	public class_243 method_71156() {
		return pos;
	}

	// getBlockPos
	public class_2338 method_19328() {
		return blockPos;
	}

	public float method_19329() {
		return pitch;
	}

	public float method_19330() {
		return yaw;
	}

	public Quaternionf method_23767() {
		return rotation;
	}

	public boolean method_19333() {
		return thirdPerson;
	}

	// getHorizontalPlane (forward), getVerticalPlane (up), getDiagonalPlane (left)
	public Vector3f method_19335() {
		return horizontalPlane;
	}

	public Vector3f method_19336() {
		return verticalPlane;
	}

	public Vector3f method_35689() {
		return diagonalPlane;
	}

	// getSubmersionType: water or lava when the camera's block holds it.
	public class_5636 method_19334() {
		// Only the water and lava blocks at the camera's block count here. Minecraft reads the
		// fluid at the camera instead, so waterlogged blocks and the fluid's surface height
		// matter, and it also reports powder snow.
		if (!ready || area == null) return class_5636.field_27888;
		class_2248 block = area.method_8320(blockPos).method_26204();
		if (block == class_2246.field_10382) return class_5636.field_27886;
		if (block == class_2246.field_10164) return class_5636.field_27885;
		return class_5636.field_27888;
	}
}
