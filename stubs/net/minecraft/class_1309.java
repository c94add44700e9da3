// Stand-in for Minecraft's LivingEntity (class_1309): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
	// Blocks per tick walked at movement speed 1 on the ground (Minecraft's friction and acceleration settle there).
	public static final double GROUND_PACE = 1.596;
	public static final double GRAVITY = 0.08;
	public static final double STEP_HEIGHT = 0.6;

	public float field_6283;
	public float field_6241;
	// Last tick's body and head yaw.
	public float field_6220;
	public float field_6259;
	// Hand swing: progress 0..1 (and last tick's), ticks into the swing.
	public float field_6251;
	public float field_6229;
	public int field_6279;
	public final class_8080 field_42108 = new class_8080();
	private class_1799 activeItem = class_1799.field_8037;
	private class_1268 activeHand = class_1268.field_5808;
	private int itemUseTicks;
	private final Map<class_6880<class_1320>, class_1324> attributes = new LinkedHashMap<>();
	private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
	private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
	private float health;
	private class_1309 attacker;
	private int lastAttackedTime;
	private float lastDamageTaken;
	public int field_6235;
	public int field_6213;
	public int field_6008;
	protected boolean field_6282;
	public boolean field_6252;
	public class_1268 field_6266;
	private boolean dead;

	protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
		super(type, world);
		defaultAttributes((attribute, base) -> attributes.put(attribute, new class_1324(attribute, base)));
		this.health = method_6063();
		method_18382();
		method_36456(field_5974.method_43057() * 360.0F);
		this.field_6283 = method_36454();
		this.field_6241 = method_36454();
		this.field_6220 = field_6283;
		this.field_6259 = field_6241;
	}

	// The attributes this kind of entity has, with their base values (Minecraft's createLivingAttributes).
	protected void defaultAttributes(BiConsumer<class_6880<class_1320>, Double> put) {
		put.accept(class_5134.field_23716, 20.0);
		put.accept(class_5134.field_23718, 0.0);
		put.accept(class_5134.field_23719, 0.7);
		put.accept(class_5134.field_23724, 0.0);
		put.accept(class_5134.field_23728, 0.42);
		put.accept(class_5134.field_47760, 1.0);
	}

	// Attributes

	public class_1324 method_5996(class_6880<class_1320> attribute) {
		return attributes.get(attribute);
	}

	public double method_45325(class_6880<class_1320> attribute) {
		class_1324 inst = attributes.get(attribute);
		if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
		return inst.method_6194();
	}

	public double method_45326(class_6880<class_1320> attribute) {
		class_1324 inst = attributes.get(attribute);
		if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
		return inst.method_6201();
	}

	public float method_55693() {
		class_1324 scale = attributes.get(class_5134.field_47760);
		return scale == null ? 1.0F : (float) scale.method_6194();
	}

	@Override
	public class_4048 method_18377(class_4050 pose) {
		class_4048 base = pose == class_4050.field_18078 ? class_4048.method_18384(0.2F, 0.2F) : super.method_18377(pose);
		return attributes == null ? base : base.method_18383(method_55693());
	}

	// Health

	public float method_6032() {
		return health;
	}

	public void method_6033(float health) {
		this.health = class_3532.method_15363(health, 0.0F, method_6063());
	}

	public float method_6063() {
		return (float) method_45325(class_5134.field_23716);
	}

	public boolean method_29504() {
		return health <= 0.0F;
	}

	@Override
	public boolean method_5805() {
		return !method_31481() && health > 0.0F;
	}

	// damage: refused by invulnerability and by Fabric's ALLOW_DAMAGE listeners; within the hurt cooldown only
	// the part above the last hit counts. Health falls, the attacker is remembered and pushes the target back.
	@Override
	public boolean method_64397(class_3218 world, class_1282 source, float amount) {
		if (method_5679(source) || method_29504() || method_31481()) return false;
		if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
		if (amount < 0.0F) amount = 0.0F;
		// The cooldown holds for every source here. Minecraft lets damage types tagged to bypass
		// the cooldown through.
		boolean cooldown = field_6008 > 10;
		if (cooldown) {
			if (amount <= lastDamageTaken) return false;
			applyDamage(source, amount - lastDamageTaken);
			lastDamageTaken = amount;
		} else {
			lastDamageTaken = amount;
			field_6008 = 20;
			field_6235 = 10;
			applyDamage(source, amount);
		}
		if (source.method_5529() instanceof class_1309 living) {
			attacker = living;
			lastAttackedTime = field_6012;
			double dx = living.method_23317() - method_23317();
			double dz = living.method_23321() - method_23321();
			if (!cooldown && dx * dx + dz * dz > 1.0E-4) method_6005(0.4, dx, dz);
		}
		if (method_29504()) method_6078(source);
		return true;
	}

	protected void applyDamage(class_1282 source, float amount) {
		// Health drops by the full amount here. Minecraft's applyDamage first takes off armor,
		// Resistance and enchantment protection and uses up absorption.
		method_6033(health - amount);
	}

	// onDeath
	public void method_6078(class_1282 source) {
		if (dead) return;
		dead = true;
		// Only marks the entity dead and prints a line here. Minecraft's onDeath also drops loot
		// and sends death events.
		System.out.println("[death] " + method_5477().getString() + " (" + source.method_5525() + ")");
	}

	@Override
	public void method_5768(class_3218 world) {
		method_64397(world, method_48923().genericKill(), Float.MAX_VALUE);
	}

	// takeKnockback: a push away from (x, z), lessened by knockback resistance.
	public void method_6005(double strength, double x, double z) {
		strength *= 1.0 - method_45325(class_5134.field_23718);
		if (strength <= 0.0) return;
		field_6037 = true;
		double len = Math.sqrt(x * x + z * z);
		if (len < 1.0E-5) return;
		class_243 v = method_18798();
		double vx = v.field_1352 / 2.0 - x / len * strength;
		double vz = v.field_1350 / 2.0 - z / len * strength;
		double vy = method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351;
		method_18800(vx, vy, vz);
	}

	// Status effects

	public boolean method_6059(class_6880<class_1291> effect) {
		return effects.containsKey(effect);
	}

	public class_1293 method_6112(class_6880<class_1291> effect) {
		return effects.get(effect);
	}

	public boolean method_6092(class_1293 effect) {
		return method_37222(effect, null);
	}

	// addStatusEffect: a new effect is applied; an existing one takes the stronger or longer of the two.
	public boolean method_37222(class_1293 effect, class_1297 source) {
		class_6880<class_1291> type = effect.method_5579();
		class_1293 old = effects.get(type);
		if (old == null) {
			class_1293 copy = new class_1293(effect);
			effects.put(type, copy);
			onEffectChanged(copy, true);
			return true;
		}
		if (old.method_5590(effect)) {
			onEffectChanged(old, false);
			onEffectChanged(old, true);
			return true;
		}
		return false;
	}

	public boolean method_6016(class_6880<class_1291> effect) {
		class_1293 old = effects.remove(effect);
		if (old == null) return false;
		onEffectChanged(old, false);
		return true;
	}

	private void onEffectChanged(class_1293 effect, boolean applied) {
		class_1291 type = effect.method_5579().comp_349();
		for (class_1291.Modifier m : type.modifiers()) {
			class_1324 inst = attributes.get(m.attribute());
			if (inst == null) continue;
			inst.method_6200(m.id());
			if (applied) {
				inst.method_26837(new class_1322(m.id(), m.amount() * (effect.method_5578() + 1), m.operation()));
			}
		}
		if (effect.method_5579() == class_1294.field_5905) method_5648(applied);
	}

	protected void tickStatusEffects() {
		Iterator<class_1293> it = effects.values().iterator();
		List<class_1293> ended = new ArrayList<>();
		while (it.hasNext()) {
			class_1293 e = it.next();
			if (!e.tickDown()) {
				it.remove();
				ended.add(e);
			}
		}
		for (class_1293 e : ended) onEffectChanged(e, false);
	}

	// Equipment and hands

	public class_1799 method_6118(class_1304 slot) {
		class_1799 stack = equipment.get(slot);
		return stack == null ? class_1799.field_8037 : stack;
	}

	public void method_5673(class_1304 slot, class_1799 stack) {
		equipment.put(slot, stack);
	}

	public class_1799 method_6047() {
		return method_6118(class_1304.field_6173);
	}

	public class_1799 method_6079() {
		return method_6118(class_1304.field_6171);
	}

	public class_1799 method_5998(class_1268 hand) {
		return hand == class_1268.field_5808 ? method_6047() : method_6079();
	}

	public void method_6122(class_1268 hand, class_1799 stack) {
		method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
	}

	// swingHand: starts a swing unless one is under half way.
	public void method_6104(class_1268 hand) {
		if (!field_6252 || field_6279 >= method_6028() / 2 || field_6279 < 0) {
			this.field_6279 = -1;
			this.field_6252 = true;
			this.field_6266 = hand;
		}
	}

	// getHandSwingDuration in ticks.
	protected int method_6028() {
		// Always 6 here. Minecraft shortens the swing with Haste and lengthens it with Mining
		// Fatigue.
		return 6;
	}

	// tickHandSwing
	protected void method_6119() {
		int duration = method_6028();
		if (field_6252) {
			field_6279++;
			if (field_6279 >= duration) {
				field_6279 = 0;
				field_6252 = false;
			}
		} else {
			field_6279 = 0;
		}
		field_6251 = (float) field_6279 / duration;
	}

	// getHandSwingProgress between last tick and this one; a finished swing wraps back to 0.
	public float method_6055(float tickDelta) {
		float d = field_6251 - field_6229;
		if (d < 0.0F) d++;
		return field_6229 + d * tickDelta;
	}

	// getMainArm
	public abstract class_1306 method_6068();

	public void method_6021() {
		this.activeItem = class_1799.field_8037;
		this.itemUseTicks = 0;
	}

	// isUsingItem
	public boolean method_6115() {
		return !activeItem.method_7960();
	}

	// getActiveHand
	public class_1268 method_6058() {
		return activeHand;
	}

	public class_1799 method_6030() {
		return activeItem;
	}

	// getItemUseTime: ticks since the use began.
	public int method_6048() {
		return method_6115() ? itemUseTicks : 0;
	}

	// Rotation

	@Override
	public float method_5791() {
		return field_6241;
	}

	@Override
	public void method_5847(float headYaw) {
		this.field_6241 = headYaw;
	}

	@Override
	public void method_5636(float bodyYaw) {
		this.field_6283 = bodyYaw;
	}

	@Override
	public boolean method_5863() {
		return !method_31481();
	}

	@Override
	public boolean method_5810() {
		return method_5805() && !method_7325();
	}

	// updateLimbs: the limbs swing with the distance walked since last tick (and climbed, when flutter).
	public void method_29242(boolean flutter) {
		double dx = method_23317() - field_6014;
		double dy = flutter ? method_23318() - field_6036 : 0.0;
		double dz = method_23321() - field_5969;
		float moved = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		field_42108.method_48568(Math.min(moved * 4.0F, 1.0F), 0.4F, 1.0F);
	}

	// canSee: no block's collision shape between the two pairs of eyes, within 128 blocks.
	public boolean method_6057(class_1297 other) {
		if (other.method_73183() != method_73183()) return false;
		class_243 from = method_33571();
		class_243 to = new class_243(other.method_23317(), other.method_23320(), other.method_23321());
		if (to.method_1022(from) > 128.0) return false;
		class_3965 hit = method_73183().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, this));
		return hit.method_17783() == class_239.class_240.field_1333;
	}

	// Movement

	public void method_6043() {
		class_243 v = method_18798();
		// The upward speed is just the jump strength attribute here. Minecraft also scales it by
		// the block's jump velocity factor and adds Jump Boost.
		method_18800(v.field_1352, method_45325(class_5134.field_23728), v.field_1350);
	}

	public void method_6100(boolean jumping) {
		this.field_6282 = jumping;
	}

	// tickMovement: the AI decides, then the body moves.
	public void method_6007() {
		if (!method_29504()) method_6023();
		if (field_6282 && method_24828()) {
			method_6043();
			field_6282 = false;
		}
		method_6091();
	}

	// tickNewAi: mobs run their goals here.
	protected void method_6023() {
	}

	// travel: velocity with gravity, the level's blocks in the way, and ground or air friction.
	public void method_6091() {
		if (method_5765()) return;
		class_243 v = method_18798();
		double vy = v.field_1351;
		// Gravity and step height are fixed constants here. Minecraft reads them from the gravity
		// and step height attributes.
		if (!method_5740() && !method_24828()) vy -= GRAVITY;
		if (Math.abs(v.field_1352) < 0.003 && Math.abs(v.field_1350) < 0.003 && Math.abs(vy) < 0.003 && method_24828()) {
			method_18800(0, 0, 0);
			move(0, -0.01, 0, 0);
			return;
		}
		move(v.field_1352, vy, v.field_1350, STEP_HEIGHT);
		// Ground friction is fixed at 0.546 (0.6 × 0.91), the value for ordinary blocks. Minecraft
		// takes it from the slipperiness of the block below. Minecraft's travel also adds the
		// entity's own movement input, which this stub never does.
		double f = method_24828() ? 0.546 : 0.91;
		method_18800(v.field_1352 * f, method_24828() ? 0.0 : vy * 0.98, v.field_1350 * f);
	}

	@Override
	public void method_5773() {
		this.field_6220 = field_6283;
		this.field_6259 = field_6241;
		this.field_6229 = field_6251;
		super.method_5773();
		tickStatusEffects();
		method_6119();
		if (method_6115()) {
			if (activeItem != method_5998(activeHand)) method_6021();
			else itemUseTicks++;
		}
		if (field_6235 > 0) field_6235--;
		if (field_6008 > 0) field_6008--;
		if (method_29504()) {
			field_6213++;
			if (field_6213 >= 20 && !(this instanceof class_1657)) method_5650(class_5529.field_26998);
		}
		method_6007();
		method_29242(false);
		updatePassengerPositions();
	}
}
