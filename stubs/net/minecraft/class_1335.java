// Stand-in for Minecraft's MoveControl (class_1335): walks the mob a step a tick straight toward a point.
package net.minecraft;

public class class_1335 {
	protected final class_1308 field_6371;
	protected double field_6370;
	protected double field_6369;
	protected double field_6367;
	protected double field_6372;
	protected boolean moving;

	public class_1335(class_1308 entity) {
		this.field_6371 = entity;
	}

	public void method_6239(double x, double y, double z, double speed) {
		this.field_6370 = x;
		this.field_6369 = y;
		this.field_6367 = z;
		this.field_6372 = speed;
		this.moving = true;
	}

	// tick: turn toward the point (up to 90 degrees) and take one step, climbing up to a block on the way.
	public void method_6240() {
		if (!moving) return;
		moving = false;
		class_1308 mob = field_6371;
		double dx = field_6370 - mob.method_23317();
		double dz = field_6367 - mob.method_23321();
		double dist = Math.sqrt(dx * dx + dz * dz);
		if (dist < 1.6E-2) return;
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
		mob.method_36456(class_1333.changeAngle(mob.method_36454(), yaw, 90.0F));
		mob.field_6283 = mob.method_36454();
		double step = Math.min(dist, field_6372 * mob.method_45325(class_5134.field_23719) * class_1309.GROUND_PACE);
		if (step <= 0.0) return;
		boolean climb = mob.method_24828() || mob.method_52535();
		// The mob is moved directly by a step that may rise a block, where Minecraft sets a
		// forward speed and has the mob jump to climb.
		mob.move(dx / dist * step, 0.0, dz / dist * step, climb ? 1.0 : 0.0);
	}
}
