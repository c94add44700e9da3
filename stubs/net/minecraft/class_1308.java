// Stand-in for Minecraft's MobEntity (class_1308): only the members this mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.function.BiConsumer;

public abstract class class_1308 extends class_1309 {
	public final class_1355 field_6201 = new class_1355();
	public final class_1355 field_6185 = new class_1355();
	public class_1408 field_6189;
	protected class_1333 field_6206;
	protected class_1335 field_6207;
	protected class_1334 field_6204;
	private boolean attacking;
	private boolean persistent;
	private boolean canPickUpLoot;
	private boolean aiDisabled;
	private boolean leftHanded;
	private final EnumMap<class_1304, Float> dropChances = new EnumMap<>(class_1304.class);

	protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
		super(type, world);
		this.field_6206 = new class_1333(this);
		this.field_6207 = new class_1335(this);
		this.field_6204 = new class_1334(this);
		this.field_6189 = method_5965(world);
		// Goals are set up on every construction here. Minecraft calls initGoals only when the
		// world is not a client world.
		method_5959();
	}

	@Override
	protected void defaultAttributes(BiConsumer<class_6880<class_1320>, Double> put) {
		super.defaultAttributes(put);
		put.accept(class_5134.field_23717, 16.0);
	}

	// createNavigation
	protected class_1408 method_5965(class_1937 world) {
		return new class_1409(this, world);
	}

	// initGoals
	protected void method_5959() {
	}

	public class_1408 method_5942() {
		return field_6189;
	}

	public class_1333 method_5988() {
		return field_6206;
	}

	public class_1335 method_5962() {
		return field_6207;
	}

	public class_1334 method_5993() {
		return field_6204;
	}

	public void method_19540(boolean attacking) {
		this.attacking = attacking;
	}

	public boolean method_6510() {
		return attacking;
	}

	public void method_5971() {
		this.persistent = true;
	}

	public void method_5952(boolean canPickUpLoot) {
		this.canPickUpLoot = canPickUpLoot;
	}

	@Override
	public class_1306 method_6068() {
		return leftHanded ? class_1306.field_6182 : class_1306.field_6183;
	}

	public void method_5977(boolean aiDisabled) {
		this.aiDisabled = aiDisabled;
	}

	public void method_5946(class_1304 slot, float chance) {
		dropChances.put(slot, chance);
	}

	// isInAttackRange: the mob's box grown by sqrt(2.04) - 0.6 sideways overlaps the target's box.
	public boolean method_42150(class_1309 target) {
		double reach = Math.sqrt(2.04) - 0.6;
		return method_5829().method_1009(reach, 0.0, reach).method_994(target.method_5829());
	}

	// tickNewAi: targets and goals (all of them every other tick, the every-tick ones between), then navigation,
	// then the move, look and jump controls.
	@Override
	protected void method_6023() {
		if (aiDisabled) return;
		// Minecraft also advances the despawn counter and clears its cached line-of-sight results
		// before the goals run. This stub skips both.
		if (field_6012 % 2 != 0 && field_6012 > 1) {
			field_6185.method_19048(false);
			field_6201.method_19048(false);
		} else {
			field_6185.method_6275();
			field_6201.method_6275();
		}
		field_6189.method_6360();
		method_5958();
		field_6207.method_6240();
		field_6206.method_6231();
		field_6204.method_6234();
	}

	// mobTick
	protected void method_5958() {
	}
}
