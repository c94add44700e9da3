package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

/**
 * The extracted form of one flashlight: its shape, frozen for the light engine to block-test against.
 */
@Environment(EnvType.CLIENT)
final class FlashCone {

	/** Beam reach. */
	static final double RANGE = 18.0;
	/** Tangent of the fan's outer half-angle. */
	static final double TAN_GRID = Math.tan(Math.toRadians(34.0));
	/** Rays per side of the fan: 16x16 = 256 rays. */
	static final int GRID = 16;
	/**
	 * Quantization step is 20 / 255, about 0.078 block.
	 */
	static final double GRID_RANGE = 20.0; // ray length of the extraction

	final class_1297 entity;
	/** The published fan - replaced whole, never mutated. */
	volatile Fan fan;

	/** A flashlight's shape: its basis plus the grid of ray reaches. */
	@Environment(EnvType.CLIENT)
	static final class Fan {
		final class_243 origin;
		final class_243 fwd, right, up;
		/** 16x16 ray distances along the fan, quantized to 1/255 of {@link #GRID_RANGE}. */
		final byte[] reach = new byte[GRID * GRID];

		Fan(class_243 origin, class_243 fwd) {
			this.origin = origin;
			this.fwd = fwd;
			// basis perpendicular to the beam
			class_243 side = Math.abs(fwd.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
			this.right = fwd.method_1036(side).method_1029();
			this.up = right.method_1036(fwd).method_1029();
		}

		/** Reach in blocks of grid cell (i,j), clamped to the grid. */
		double reachAt(int i, int j) {
			// Row-major, j * GRID + i. Clamping lets neighbour lookups at -1 or GRID reuse the
			// edge cells.
			return (reach[class_3532.method_15340(j, 0, GRID - 1) * GRID + class_3532.method_15340(i, 0, GRID - 1)] & 0xFF) * (GRID_RANGE / 255.0);
		}

		/** Nearest reach toward a point, or -1 if that direction isn't inside the fan at all. */
		double reachToward(double px, double py, double pz) {
			double qx = px - origin.field_1352, qy = py - origin.field_1351, qz = pz - origin.field_1350;
			double z = qx * fwd.field_1352 + qy * fwd.field_1351 + qz * fwd.field_1350;
			// Points behind, or within 0.05 along the axis, are outside. This also keeps the
			// divisions below away from zero.
			if (z <= 0.05) return -1.0;
			double u = (qx * right.field_1352 + qy * right.field_1351 + qz * right.field_1350) / (z * TAN_GRID);
			double v = (qx * up.field_1352 + qy * up.field_1351 + qz * up.field_1350) / (z * TAN_GRID);
			if (u > 1.0 || u < -1.0 || v > 1.0 || v < -1.0) return -1.0;
			// grid cell coordinates in [-0.5, GRID-0.5]: cell centres land on integers
			double gi = (u * 0.5 + 0.5) * GRID - 0.5;
			double gj = (v * 0.5 + 0.5) * GRID - 0.5;
			int i = class_3532.method_15357(gi), j = class_3532.method_15357(gj);
			// MAX of the four, not a bilinear blend.
			return Math.max(Math.max(reachAt(i, j), reachAt(i + 1, j)), Math.max(reachAt(i, j + 1), reachAt(i + 1, j + 1)));
		}
	}

	FlashCone(class_1297 entity) {
		this.entity = entity;
	}

	/** Where the beam starts: below the eye, offset to the side of the hand holding the flashlight, a little forward. */
	static class_243 lens(class_1297 entity, float partial) {
		class_243 eye = entity.method_5836(partial);
		float yaw = entity.method_5705(partial) * 0.017453292F;
		class_243 look = entity.method_5828(partial);
		boolean right = true;
		if (entity instanceof class_1657 p) {
			boolean main = BottomHud.isFlashlight(p.method_6047());
			right = (p.method_6068() == class_1306.field_6183) == main;
		}
		double side = right ? -0.34 : 0.34;
		return eye
				.method_1031(Math.cos(yaw) * side, -0.30, Math.sin(yaw) * side)
				.method_1019(look.method_1021(0.35));
	}

	void tick() {
		class_243 origin = lens(entity, 1f);
		class_243 look = entity.method_5828(1f);
		Fan next = new Fan(origin, look);

		class_1937 level = entity.method_73183();
		for (int j = 0; j < GRID; j++) {
			for (int i = 0; i < GRID; i++) {
				// Rays aim at cell centres. For example, i = 0 gives -15/16 of TAN_GRID.
				double u = ((i + 0.5) / GRID * 2.0 - 1.0) * TAN_GRID;
				double v = ((j + 0.5) / GRID * 2.0 - 1.0) * TAN_GRID;
				class_243 dir = next.fwd.method_1019(next.right.method_1021(u)).method_1019(next.up.method_1021(v)).method_1029();
				class_3959 clip = new class_3959(
					origin, origin.method_1019(dir.method_1021(GRID_RANGE)),
					class_3959.class_3960.field_17559, class_3959.class_242.field_1348, entity);
				class_239 hit = level.method_17742(clip);
				double d = hit.method_17783() == class_239.class_240.field_1333 ? GRID_RANGE : hit.method_17784().method_1022(origin);
				// d = 10 stores round(127.5) = 128. Clamping happens before the byte cast, and
				// readers undo the sign with 0xFF.
				next.reach[j * GRID + i] = (byte) class_3532.method_15340((int) Math.round(d / GRID_RANGE * 255.0), 0, 255);
			}
		}
		// The fan is built completely before this single volatile write, so readers never see a
		// half-filled reach array.
		fan = next;
	}

	/** Tangent of the fill volume's half-angle. */
	static final double TAN_FILL = Math.tan(Math.toRadians(29.0));

	/** Whether a point lies inside the fan's fill volume. */
	static boolean fills(Fan fan, double x, double y, double z) {
		double qx = x - fan.origin.field_1352, qy = y - fan.origin.field_1351, qz = z - fan.origin.field_1350;
		double d2 = qx * qx + qy * qy + qz * qz;
		// 3.24 is 1.8 squared and 380.25 is 19.5 squared. The bounding box relies on the same
		// 19.5.
		if (d2 < 3.24) return true; // within 1.8 blocks of the lamp
		if (d2 > 380.25) return false; // beyond 19.5 blocks
		double t = qx * fan.fwd.field_1352 + qy * fan.fwd.field_1351 + qz * fan.fwd.field_1350;
		if (t <= 0.0) return false;
		// Rounding can leave d2 - t * t slightly negative.
		double perp = Math.sqrt(Math.max(0.0, d2 - t * t));
		// The allowed radius grows with t, plus 1.3 slack. At t = 10 it is about 6.8.
		if (perp > t * TAN_FILL + 1.3) return false;
		double reach = fan.reachToward(x, y, z);
		// A point outside the sampled grid has no known reach and counts as filled.
		return reach < 0.0 || Math.sqrt(d2) <= reach + 1.5; // +1.5 pad past the hit
	}
}
