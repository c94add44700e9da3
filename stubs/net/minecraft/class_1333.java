// Stand-in for Minecraft's LookControl (class_1333): turns a mob's head toward a point, a few degrees a tick.
package net.minecraft;

public class class_1333 {
	protected final class_1308 field_6361;
	protected float field_6359;
	protected float field_6358;
	protected int field_6362;
	protected double field_6365;
	protected double field_6364;
	protected double field_6363;

	public class_1333(class_1308 entity) {
		this.field_6361 = entity;
	}

	public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
		double y = entity instanceof class_1309 ? entity.method_23320() : (entity.method_5829().field_1322 + entity.method_5829().field_1325) / 2.0;
		method_6230(entity.method_23317(), y, entity.method_23321(), maxYawChange, maxPitchChange);
	}

	public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
		this.field_6365 = x;
		this.field_6364 = y;
		this.field_6363 = z;
		this.field_6359 = maxYawChange;
		this.field_6358 = maxPitchChange;
		this.field_6362 = 2;
	}

	// lookAt with the mob's usual turn speeds
	public void method_20248(double x, double y, double z) {
		// The turn speeds are fixed at 10 and 40 degrees here, where Minecraft asks the mob, and a
		// mob class can change both.
		method_6230(x, y, z, 10.0F, 40.0F);
	}

	public void method_19615(class_243 pos) {
		method_20248(pos.field_1352, pos.field_1351, pos.field_1350);
	}

	// tick: head and pitch toward the point while it is fresh; otherwise the head settles back on the body.
	public void method_6231() {
		class_1308 mob = field_6361;
		if (field_6362 > 0) {
			field_6362--;
			double dx = field_6365 - mob.method_23317();
			double dy = field_6364 - mob.method_23320();
			double dz = field_6363 - mob.method_23321();
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
				float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
				mob.field_6241 = changeAngle(mob.field_6241, yaw, field_6359);
			}
			float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
			mob.method_36457(changeAngle(mob.method_36455(), pitch, field_6358));
		} else {
			mob.field_6241 = changeAngle(mob.field_6241, mob.field_6283, 10.0F);
		}
		// Here the body follows the head to within 75 degrees on every tick, where Minecraft
		// clamps the head to the body, and only while the mob is navigating.
		float diff = class_3532.method_15393(mob.field_6241 - mob.field_6283);
		if (diff > 75.0F) mob.field_6283 = mob.field_6241 - 75.0F;
		else if (diff < -75.0F) mob.field_6283 = mob.field_6241 + 75.0F;
	}

	protected static float changeAngle(float from, float to, float max) {
		float diff = class_3532.method_15393(to - from);
		return from + class_3532.method_15363(diff, -max, max);
	}
}
