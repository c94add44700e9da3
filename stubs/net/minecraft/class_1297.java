// Stand-in for Minecraft's Entity (class_1297): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 implements class_9015 {
	private static final AtomicInteger CURRENT_ID = new AtomicInteger();

	private final class_1299<?> type;
	private class_1937 world;
	private int id = CURRENT_ID.incrementAndGet();
	protected UUID field_6021 = UUID.randomUUID();
	protected final class_5819 field_5974 = class_5819.method_43047();
	protected final class_2945 field_6011 = new class_2945(this);
	private double x, y, z;
	// Last tick's position (lastX/Y/Z) and the position the renderer last drew from (lastRenderX/Y/Z).
	public double field_6014, field_6036, field_5969;
	public double field_6038, field_5971, field_5989;
	// Last tick's yaw and pitch.
	public float field_5982, field_6004;
	private class_243 velocity = class_243.field_1353;
	private float yaw, pitch;
	private class_238 boundingBox;
	protected boolean field_5952;
	public boolean field_5976;
	public boolean field_6037;
	public int field_6012;
	private final Set<String> commandTags = new HashSet<>();
	private class_2561 customName;
	private boolean customNameVisible;
	private final List<class_1297> passengers = new ArrayList<>();
	private class_1297 vehicle;
	private class_5529 removalReason;
	/**
	 * Apart from invulnerable, these flags are plain fields in this stub, as are the pose and
	 * custom name; Minecraft keeps them in the entity's tracked data, so setting them here never
	 * touches field_6011.
	 */
	private boolean invisible, silent, noGravity, glowing, sneaking, sprinting, invulnerable;
	private int fireTicks;
	private class_4050 pose = class_4050.field_18076;

	public class_1297(class_1299<?> type, class_1937 world) {
		this.type = type;
		this.world = world;
		method_5814(0, 0, 0);
	}

	public class_1299<?> method_5864() {
		return type;
	}

	public class_1937 method_73183() {
		return world;
	}

	public int method_5628() {
		return id;
	}

	public void method_5838(int id) {
		this.id = id;
	}

	public UUID method_5667() {
		return field_6021;
	}

	public void method_5826(UUID uuid) {
		this.field_6021 = uuid;
	}

	public class_2945 method_5841() {
		return field_6011;
	}

	public class_5819 method_59922() {
		return field_5974;
	}

	public class_8109 method_48923() {
		return world.method_48963();
	}

	// Position and box

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public double method_23320() {
		return y + method_5751();
	}

	public int method_31477() {
		return class_3532.method_15357(x);
	}

	public int method_31478() {
		return class_3532.method_15357(y);
	}

	public int method_31479() {
		return class_3532.method_15357(z);
	}

	public class_243 method_73189() {
		return new class_243(x, y, z);
	}

	public class_243 method_19538() {
		return method_73189();
	}

	public class_243 method_33571() {
		return new class_243(x, method_23320(), z);
	}

	public class_2338 method_24515() {
		return new class_2338(method_31477(), method_31478(), method_31479());
	}

	// getSteppingPos: the block under the feet.
	public class_2338 method_23312() {
		return new class_2338(method_31477(), class_3532.method_15357(y - 0.2), method_31479());
	}

	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.boundingBox = method_33332();
	}

	public void method_33574(class_243 pos) {
		method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
	}

	// refreshPositionAndAngles: a jump, so last tick's position and angles are the new ones too.
	public void method_5808(double x, double y, double z, float yaw, float pitch) {
		method_36456(yaw);
		method_36457(pitch);
		method_5814(x, y, z);
		method_22862();
		this.field_5982 = this.yaw;
		this.field_6004 = this.pitch;
	}

	// resetPosition: what this tick starts from, for interpolation between ticks.
	public void method_22862() {
		this.field_6014 = this.field_6038 = x;
		this.field_6036 = this.field_5971 = y;
		this.field_5969 = this.field_5989 = z;
	}

	// getLerpedPos: between last tick's position and this one.
	public class_243 method_30950(float tickDelta) {
		return new class_243(class_3532.method_16436(tickDelta, field_6014, x),
				class_3532.method_16436(tickDelta, field_6036, y), class_3532.method_16436(tickDelta, field_5969, z));
	}

	// getCameraPosVec: the eyes, between last tick and this one.
	public class_243 method_5836(float tickDelta) {
		return method_30950(tickDelta).method_1031(0, method_5751(), 0);
	}

	// requestTeleport
	public void method_5859(double x, double y, double z) {
		method_5808(x, y, z, yaw, pitch);
		for (class_1297 p : passengers) method_5865(p, class_1297::method_5814);
	}

	// refreshPositionAfterTeleport
	public void method_24203(double x, double y, double z) {
		method_5808(x, y, z, yaw, pitch);
	}

	// teleport: positions and angles marked in flags are taken relative to the current ones.
	public boolean method_48105(class_3218 world, double x, double y, double z, Set<class_2709> flags, float yaw,
			float pitch, boolean resetCamera) {
		double nx = flags.contains(class_2709.field_12400) ? this.x + x : x;
		double ny = flags.contains(class_2709.field_12398) ? this.y + y : y;
		double nz = flags.contains(class_2709.field_12403) ? this.z + z : z;
		float nyaw = flags.contains(class_2709.field_12401) ? this.yaw + yaw : yaw;
		float npitch = flags.contains(class_2709.field_12397) ? this.pitch + pitch : pitch;
		// Changing world moves this same object here; Minecraft copies a non-player entity into
		// the target world and removes this one.
		if (world != this.world) {
			if (this.world != null) this.world.removeEntity(this);
			this.world = world;
			method_5808(nx, ny, nz, nyaw, npitch);
			world.method_8649(this);
		} else {
			method_5808(nx, ny, nz, nyaw, npitch);
		}
		method_5847(nyaw);
		for (class_1297 p : passengers) method_5865(p, class_1297::method_5814);
		return true;
	}

	public class_238 method_5829() {
		return boundingBox;
	}

	protected class_238 method_33332() {
		class_4048 d = method_18377(pose);
		double hw = d.width() / 2.0;
		return new class_238(x - hw, y, z - hw, x + hw, y + d.height(), z + hw);
	}

	public class_4048 method_18377(class_4050 pose) {
		return type.method_18386();
	}

	public float method_17681() {
		return method_18377(pose).width();
	}

	public float method_17682() {
		return method_18377(pose).height();
	}

	public float method_5751() {
		return method_18377(pose).eyeHeight();
	}

	// calculateDimensions: the box follows a changed pose or size.
	public void method_18382() {
		this.boundingBox = method_33332();
	}

	public class_4050 method_18376() {
		return pose;
	}

	public void method_18380(class_4050 pose) {
		this.pose = pose;
		method_18382();
	}

	// Rotation and velocity

	public float method_36454() {
		return yaw;
	}

	public float method_36455() {
		return pitch;
	}

	public void method_36456(float yaw) {
		if (Float.isFinite(yaw)) this.yaw = yaw;
	}

	public void method_36457(float pitch) {
		if (Float.isFinite(pitch)) this.pitch = class_3532.method_15363(pitch % 360.0F, -90.0F, 90.0F);
	}

	// getPitch / getYaw at a point between last tick and this one.
	public float method_5695(float tickDelta) {
		return tickDelta == 1.0F ? pitch : class_3532.method_16439(tickDelta, field_6004, pitch);
	}

	public float method_5705(float tickDelta) {
		return tickDelta == 1.0F ? yaw : class_3532.method_16439(tickDelta, field_5982, yaw);
	}

	// The yaw between last tick and this one, the short way round.
	public float method_61415(float tickDelta) {
		return class_3532.method_17821(tickDelta, field_5982, yaw);
	}

	public float method_5791() {
		return 0.0F;
	}

	public void method_5847(float headYaw) {
	}

	public void method_5636(float bodyYaw) {
	}

	// getRotationVec: where the entity looks.
	public class_243 method_5828(float tickDelta) {
		// tickDelta is ignored here; Minecraft uses getPitch and getYaw at tickDelta.
		return method_5631(pitch, yaw);
	}

	public class_243 method_5720() {
		return method_5631(pitch, yaw);
	}

	protected final class_243 method_5631(float pitch, float yaw) {
		double p = Math.toRadians(pitch);
		double h = Math.toRadians(-yaw);
		double c = Math.cos(h), s = Math.sin(h), pc = Math.cos(p), ps = Math.sin(p);
		return new class_243(s * pc, -ps, c * pc);
	}

	public class_243 method_18798() {
		return velocity;
	}

	public void method_18799(class_243 velocity) {
		this.velocity = velocity;
	}

	public void method_18800(double x, double y, double z) {
		this.velocity = new class_243(x, y, z);
	}

	public boolean method_24828() {
		return field_5952;
	}

	public void method_24830(boolean onGround) {
		this.field_5952 = onGround;
	}

	// Distances

	public float method_5739(class_1297 other) {
		return (float) Math.sqrt(method_5858(other));
	}

	public double method_5858(class_1297 other) {
		return method_5649(other.x, other.y, other.z);
	}

	public double method_5649(double x, double y, double z) {
		double dx = this.x - x, dy = this.y - y, dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double method_5707(class_243 pos) {
		return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
	}

	// Tags and names

	public Set<String> method_5752() {
		return commandTags;
	}

	public boolean method_5780(String tag) {
		return commandTags.size() < 1024 && commandTags.add(tag);
	}

	public boolean method_5738(String tag) {
		return commandTags.remove(tag);
	}

	public class_2561 method_5797() {
		return customName;
	}

	public void method_5665(class_2561 name) {
		this.customName = name;
	}

	public boolean method_16914() {
		return customName != null;
	}

	public void method_5880(boolean visible) {
		this.customNameVisible = visible;
	}

	public class_2561 method_5477() {
		return customName != null ? customName : type.method_5897();
	}

	public String method_5820() {
		return field_6021.toString();
	}

	// Flags

	public boolean method_5767() {
		return invisible;
	}

	public void method_5648(boolean invisible) {
		this.invisible = invisible;
	}

	public void method_5803(boolean silent) {
		this.silent = silent;
	}

	public boolean method_5740() {
		return noGravity;
	}

	public void method_5875(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public void method_5834(boolean glowing) {
		this.glowing = glowing;
	}

	public void method_5684(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public boolean method_5715() {
		return sneaking;
	}

	public void method_5660(boolean sneaking) {
		this.sneaking = sneaking;
	}

	public boolean method_5624() {
		return sprinting;
	}

	public void method_5728(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean method_7325() {
		return false;
	}

	// canHit: whether a look or a swing can pick this entity.
	public boolean method_5863() {
		return false;
	}

	// isPushable
	public boolean method_5810() {
		return false;
	}

	// collidesWith: the other is solid to others (isCollidable) and not in the same stack of riders.
	public boolean method_30948(class_1297 other) {
		return other.method_30949() && rootVehicle() != other.rootVehicle();
	}

	// isCollidable: solid to other entities, like a boat.
	public boolean method_30949() {
		return false;
	}

	private class_1297 rootVehicle() {
		class_1297 e = this;
		while (e.vehicle != null) e = e.vehicle;
		return e;
	}

	public int method_20802() {
		return fireTicks;
	}

	public void method_20803(int ticks) {
		this.fireTicks = ticks;
	}

	public void method_5646() {
		this.fireTicks = 0;
	}

	// Fluids: the block at the feet is water or lava.
	public boolean method_5771() {
		// Only the lava or water block at the feet counts here; Minecraft measures fluid height
		// over the whole box, so waterlogged blocks count there.
		return world != null && world.method_8320(method_24515()).method_26204() == class_2246.field_10164;
	}

	public boolean method_5799() {
		return world != null && world.method_8320(method_24515()).method_26204() == class_2246.field_10382;
	}

	public boolean method_52535() {
		return method_5799() || method_5771();
	}

	// Passengers and vehicle

	public boolean method_5873(class_1297 vehicle, boolean force, boolean emitEvent) {
		if (vehicle == this || vehicle == this.vehicle) return false;
		for (class_1297 v = vehicle.vehicle; v != null; v = v.vehicle) {
			if (v == this) return false;
		}
		if (!force && !vehicle.method_5818(this)) return false;
		if (this.vehicle != null) method_5848();
		method_18380(class_4050.field_18076);
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		vehicle.method_5865(this, class_1297::method_5814);
		return true;
	}

	protected boolean method_5818(class_1297 passenger) {
		return passengers.isEmpty();
	}

	public void method_5848() {
		if (vehicle != null) {
			class_1297 v = vehicle;
			this.vehicle = null;
			v.passengers.remove(this);
		}
	}

	public void method_5772() {
		for (class_1297 p : List.copyOf(passengers)) p.method_5848();
	}

	public class_1297 method_5854() {
		return vehicle;
	}

	public boolean method_5765() {
		return vehicle != null;
	}

	public List<class_1297> method_5685() {
		return List.copyOf(passengers);
	}

	public boolean method_5782() {
		return !passengers.isEmpty();
	}

	public boolean method_5626(class_1297 passenger) {
		return passengers.contains(passenger);
	}

	// updatePassengerPosition: the passenger sits on top of this entity.
	protected void method_5865(class_1297 passenger, class_4738 positionUpdater) {
		if (!method_5626(passenger)) return;
		// The feet go to the top centre with no attachment offsets; Minecraft uses both entities'
		// attachment points.
		positionUpdater.accept(passenger, x, y + method_17682(), z);
	}

	protected void updatePassengerPositions() {
		for (class_1297 p : List.copyOf(passengers)) method_5865(p, class_1297::method_5814);
	}

	// Removal

	public void method_5650(class_5529 reason) {
		if (removalReason != null) return;
		this.removalReason = reason;
		method_5848();
		method_5772();
		if (world != null) world.removeEntity(this);
	}

	public void method_31472() {
		method_5650(class_5529.field_26999);
	}

	public boolean method_31481() {
		return removalReason != null;
	}

	public class_5529 method_35049() {
		return removalReason;
	}

	public boolean method_5805() {
		return !method_31481();
	}

	public void method_5768(class_3218 world) {
		method_5650(class_5529.field_26998);
	}

	// isAlwaysInvulnerableTo: the invulnerable flag stops all but damage that bypasses invulnerability.
	public boolean method_5679(class_1282 source) {
		// Only the invulnerable flag counts here; Minecraft also treats removed entities, and
		// fire-immune ones under fire damage, as invulnerable.
		return invulnerable && !source.method_48789(class_8103.field_42242);
	}

	// damage: things that are not alive take no harm.
	public boolean method_64397(class_3218 world, class_1282 source, float amount) {
		return false;
	}

	// Ticking

	public void method_5773() {
		method_22862();
		this.field_5982 = yaw;
		this.field_6004 = pitch;
		method_5670();
		updatePassengerPositions();
	}

	// baseTick
	public void method_5670() {
		field_6012++;
		if (fireTicks > 0) fireTicks--;
	}

	// Collision with the level's blocks: true when a block's collision box overlaps box.
	protected boolean collidesWithBlocks(class_238 box) {
		if (world == null) return false;
		int x0 = class_3532.method_15357(box.field_1323), x1 = class_3532.method_15357(box.field_1320 - 1.0E-7);
		int y0 = class_3532.method_15357(box.field_1322), y1 = class_3532.method_15357(box.field_1325 - 1.0E-7);
		int z0 = class_3532.method_15357(box.field_1321), z1 = class_3532.method_15357(box.field_1324 - 1.0E-7);
		for (int bx = x0; bx <= x1; bx++) {
			for (int by = y0; by <= y1; by++) {
				for (int bz = z0; bz <= z1; bz++) {
					class_2338 p = new class_2338(bx, by, bz);
					class_265 shape = world.method_8320(p).method_26220(world, p);
					if (shape.method_1110()) continue;
					for (class_238 b : shape.method_1090()) {
						if (b.method_996(p).method_994(box)) return true;
					}
				}
			}
		}
		return false;
	}

	// move: goes by (dx, dy, dz) unless blocks are in the way; a blocked horizontal step may climb up to
	// stepHeight. Sets onGround when a downward move is stopped.
	public void move(double dx, double dy, double dz, double stepHeight) {
		class_238 box = method_5829();
		double ny = y;
		if (dy != 0) {
			class_238 moved = box.method_989(0, dy, 0);
			if (!collidesWithBlocks(moved)) {
				ny = y + dy;
				field_5952 = false;
			} else {
				// Ten halvings stop within dy/1024 of contact: falling dy = -1 toward a floor 0.3
				// below ends 307/1024 ≈ 0.2998 down, where Minecraft's shape clipping lands
				// exactly.
				double lo = 0, hi = 1;
				for (int i = 0; i < 10; i++) {
					double mid = (lo + hi) / 2;
					if (collidesWithBlocks(box.method_989(0, dy * mid, 0))) hi = mid;
					else lo = mid;
				}
				ny = y + dy * lo;
				if (dy < 0) field_5952 = true;
				velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
			}
			box = box.method_989(0, ny - y, 0);
		}
		double nx = x, nz = z;
		if (dx != 0 || dz != 0) {
			if (!collidesWithBlocks(box.method_989(dx, 0, dz))) {
				nx = x + dx;
				nz = z + dz;
			} else if (stepHeight > 0 && field_5952) {
				double up = 0;
				// Rises go in 0.125 steps: with stepHeight 0.6 it tries 0.125 to 0.5, so a 0.6
				// ledge is not climbed and a 0.3 one lifts by 0.375; Minecraft steps the exact
				// height.
				for (double s = 0.125; s <= stepHeight + 1.0E-6; s += 0.125) {
					if (!collidesWithBlocks(box.method_989(dx, s, dz))) {
						up = s;
						break;
					}
				}
				if (up > 0) {
					nx = x + dx;
					nz = z + dz;
					ny += up;
				} else {
					// A blocked diagonal slides along x alone, else z alone, and a blocked axis
					// does not move at all; Minecraft clips each axis up to contact.
					if (!collidesWithBlocks(box.method_989(dx, 0, 0))) nx = x + dx;
					else if (!collidesWithBlocks(box.method_989(0, 0, dz))) nz = z + dz;
				}
			} else {
				if (!collidesWithBlocks(box.method_989(dx, 0, 0))) nx = x + dx;
				else if (!collidesWithBlocks(box.method_989(0, 0, dz))) nz = z + dz;
			}
		}
		if (dx != 0 || dz != 0) field_5976 = (dx != 0 && nx == x) || (dz != 0 && nz == z);
		method_5814(nx, ny, nz);
		if (dy == 0) field_5952 = collidesWithBlocks(method_5829().method_989(0, -0.01, 0));
	}

	@Override
	public String toString() {
		return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(),
				method_5477().getString(), id, x, y, z);
	}

	// PositionUpdater: places a passenger.
	@FunctionalInterface
	public interface class_4738 {
		void accept(class_1297 entity, double x, double y, double z);
	}

	// RemovalReason
	public enum class_5529 {
		field_26998(true, false),
		field_26999(true, false),
		field_27000(false, true),
		field_27001(false, false),
		field_27002(false, false);

		private final boolean destroy;

		class_5529(boolean destroy, boolean save) {
			this.destroy = destroy;
		}

		public boolean method_31486() {
			return destroy;
		}
	}
}
