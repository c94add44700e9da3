package ru.jalvifen.maniac.client;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

/**
 * The flashlights as real light sources: every flashlight that is on casts a shaft that LambDynamicLights sees as one more dynamic source.
 */
@Environment(EnvType.CLIENT)
public final class FlashBeams implements DynamicLightsInitializer {

	/** Beam reach. */
	private static final double RANGE = 18.0;
	/** Core half-angle cosine. */
	private static final double COS_INNER = Math.cos(Math.toRadians(11.0));
	/** Outer edge cosine. */
	private static final double COS_OUTER = Math.cos(Math.toRadians(27.0));
	/** Tangent of the outer half-angle - sizes the bounding box's radial bound along the beam. */
	private static final double TAN_OUTER = Math.tan(Math.toRadians(27.0));
	/** Rotations smaller than this aren't worth a lightmap rebuild. */
	private static final double COS_REFILL = Math.cos(Math.toRadians(3.5));

	/**
	 * Keyed by entity id, one cone per entity. Removing an entry always also sets its removed flag
	 * and takes it out of the manager, so the map and the manager stay in step.
	 */
	private final Int2ObjectOpenHashMap<Cone> cones = new Int2ObjectOpenHashMap<>();

	@Override
	public void onInitializeDynamicLights(DynamicLightsContext context) {
		DynamicLightBehaviorManager manager = context.dynamicLightBehaviorManager();
		ClientTickEvents.END_CLIENT_TICK.register(mc -> sync(mc, manager));
	}

	private void sync(class_310 mc, DynamicLightBehaviorManager manager) {
		// With no level loaded, every cone is retired and the shared fill list is emptied, so no
		// stale light carries into the next level.
		if (mc.field_1687 == null) {
			cones.values().forEach(c -> {
				c.removed = true;
				manager.remove(c);
			});
			cones.clear();
			FlashPass.fills = java.util.List.of();
			return;
		}

		// drop cones whose flashlight went out (or whose entity left the level)
		ObjectIterator<Int2ObjectMap.Entry<Cone>> it = cones.int2ObjectEntrySet().fastIterator();
		while (it.hasNext()) {
			Int2ObjectMap.Entry<Cone> e = it.next();
			class_1297 entity = mc.field_1687.method_8469(e.getIntKey());
			// A cone survives only while its own entity is still found by id, is still lit, and
			// IrlFlashlights is inactive. Failing any of these retires it.
			if (entity != null && entity == e.getValue().entity && FlashlightOn.lit(entity) && !IrlFlashlights.active()) continue;
			e.getValue().removed = true;
			manager.remove(e.getValue());
			it.remove();
		}

		// start lights for whoever just switched on
		for (class_1297 entity : IrlFlashlights.active() ? java.util.List.<class_1297>of() : mc.field_1687.method_18112()) {
			// The id check keeps one source per entity. Adding twice would register two lights for
			// one flashlight.
			if (!cones.containsKey(entity.method_5628()) && FlashlightOn.lit(entity)) {
				Cone cone = new Cone(entity);
				cones.put(entity.method_5628(), cone);
				manager.add(cone);
			}
		}

		publish();
	}

	/** Publishes the fans the cones currently light with as the shared fill list. */
	private void publish() {
		java.util.List<FlashCone.Fan> now = new java.util.ArrayList<>();
		for (Cone c : cones.values()) {
			if (c.applied != null) now.add(c.applied);
		}
		// Fan has no equals of its own, so this compares fans by identity. Since fans are replaced
		// whole, any swap still counts as a change, and unchanged ticks keep the same list
		// instance.
		if (!now.equals(FlashPass.fills)) FlashPass.fills = java.util.List.copyOf(now);
	}

	/** One flashlight's shaft, acting as a dynamic light source. */
	@Environment(EnvType.CLIENT)
	private static final class Cone implements DynamicLightBehavior {
		private final class_1297 entity;
		/** The pose {@link #lightAtPos} needs, from the last aim. */
		private class_243 eye = class_243.field_1353;
		private class_243 look = new class_243(0, 0, 1);
		private double reach = RANGE;
		/** Set once the cone is taken out of the manager; never cleared. */
		boolean removed;
		/** The fill that is actually lighting the level right now - the box must enclose THIS, never the latest extraction. */
		volatile FlashCone.Fan applied;

		Cone(class_1297 entity) {
			this.entity = entity;
			aim();
		}

		/** Re-run the aim for the current pose: eye, look direction and raycast reach. */
		private void aim() {
			class_243 e = entity.method_33571();
			class_243 l = entity.method_5828(1f);
			class_3959 clip = new class_3959(
				e, e.method_1019(l.method_1021(RANGE)), class_3959.class_3960.field_23142, class_3959.class_242.field_1348, entity);
			class_239 hit = entity.method_73183().method_17742(clip);
			// A miss leaves the full RANGE. A hit cuts the beam at the hit distance.
			double r = hit.method_17783() == class_239.class_240.field_1333 ? RANGE : hit.method_17784().method_1022(e);
			eye = e;
			look = l;
			reach = r;
		}

		@Override
		public double lightAtPos(class_2338 pos, double falloffRatio) {
			// with a fill applied, one volume test decides
			FlashCone.Fan fill = applied;
			if (fill != null) {
				// Inside the fill volume the level is a flat 10 and falloffRatio is ignored.
				return FlashCone.fills(fill, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) ? 10.0 : 0.0;
			}
			double vx = pos.method_10263() + 0.5 - eye.field_1352;
			double vy = pos.method_10264() + 0.5 - eye.field_1351;
			double vz = pos.method_10260() + 0.5 - eye.field_1350;
			double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
			// dim spill right around the lamp
			double spill = d < 2.5 ? 6.0 * (1.0 - d / 2.5) : 0.0;
			// the gate needs no sqrt / acos: compare cos(angle) = t/d against cos(cone) directly.
			double t = vx * look.field_1352 + vy * look.field_1351 + vz * look.field_1350;
			// t is the distance along the look axis. Points behind the lamp, or more than 1.2 past
			// the hit, get spill only. The d check keeps t / d from dividing by about zero.
			if (t <= 0.0 || t > reach + 1.2 || d < 1.0e-3) {
				return spill;
			}
			double cos = t / d;
			if (cos <= COS_OUTER) {
				return spill;
			}
			// 0 at the outer cosine, 1 at the inner one.
			double edge = class_3532.method_15350((cos - COS_OUTER) / (COS_INNER - COS_OUTER), 0.0, 1.0);
			edge = edge * edge * (3.0 - 2.0 * edge); // smoothstep
			// Reaches zero at 20 blocks. At t = 10 it is 0.5^0.6, about 0.66.
			double fall = Math.pow(class_3532.method_15350(1.0 - t / 20.0, 0.0, 1.0), 0.6);
			return Math.max(spill, 15.0 * (0.25 + 0.75 * edge) * fall * (edge > 0.0 ? 1.0 : 0.6));
		}

		@Override
		public BoundingBox getBoundingBox() {
			// Use the fill that is lighting the level right now, not the newest extraction.
			FlashCone.Fan fill = applied;
			if (fill != null) {
				class_243 o = fill.origin;
				// These bounds must cover every point fills() can accept: 19.5 matches its
				// distance cutoff, and TAN_FILL + 1.3 matches its radial test. With tan 29° about
				// 0.554, r is about 12.1.
				class_243 end = o.method_1019(fill.fwd.method_1021(19.5));
				double r = 19.5 * FlashCone.TAN_FILL + 1.3;
				return new BoundingBox(
					class_3532.method_15357(Math.min(o.field_1352, end.field_1352) - r), class_3532.method_15357(Math.min(o.field_1351, end.field_1351) - r), class_3532.method_15357(Math.min(o.field_1350, end.field_1350) - r),
					class_3532.method_15384(Math.max(o.field_1352, end.field_1352) + r), class_3532.method_15384(Math.max(o.field_1351, end.field_1351) + r), class_3532.method_15384(Math.max(o.field_1350, end.field_1350) + r));
			}
			// Capped at RANGE, but padded past reach to cover the t <= reach + 1.2 gate. At full
			// reach, r is about 18 * 0.51 + 2.5 = 11.7, which also covers the 2.5-block spill.
			class_243 end = eye.method_1019(look.method_1021(Math.min(RANGE, reach + 1.5)));
			double r = Math.min(RANGE, reach + 1.5) * TAN_OUTER + 2.5;
			return new BoundingBox(
				class_3532.method_15357(Math.min(eye.field_1352, end.field_1352) - r), class_3532.method_15357(Math.min(eye.field_1351, end.field_1351) - r), class_3532.method_15357(Math.min(eye.field_1350, end.field_1350) - r),
				class_3532.method_15384(Math.max(eye.field_1352, end.field_1352) + r), class_3532.method_15384(Math.max(eye.field_1351, end.field_1351) + r), class_3532.method_15384(Math.max(eye.field_1350, end.field_1350) + r));
		}

		@Override
		public boolean hasChanged() {
			if (FlashPass.enabled()) {
				FlashCone c = FlashPass.cone(entity);
				FlashCone.Fan fan = c == null ? null : c.fan;
				// Until then applied stays null and lightAtPos keeps the analytic cone.
				if (fan == null) return false; // first extraction not back yet
				FlashCone.Fan was = applied;
				// Refill when the origin moved over 0.5 block (squared 0.25), the direction turned
				// past 3.5°, or the hit distances shifted.
				if (was == null || fan.origin.method_1025(was.origin) >= 0.25
						|| fan.fwd.method_1026(was.fwd) <= COS_REFILL || reachMoved(was, fan)) {
					applied = fan; // this swap is what rebuilds the lightmap
					return true;
				}
				return false;
			}
			if (applied != null) { // switched off the fill path: re-aim once
				applied = null;
				aim();
				return true;
			}
			// small pose changes keep the current beam
			class_243 e = entity.method_33571();
			// Under about 0.14 block of eye movement and about 1.8° of turn, the beam is kept.
			if (e.method_1025(eye) < 0.02 && entity.method_5828(1f).method_1026(look) > 0.9995) {
				return false;
			}
			aim();
			return true;
		}

		/** Whether more than six of the reach samples moved by more than about a block. */
		private static boolean reachMoved(FlashCone.Fan a, FlashCone.Fan b) {
			int moved = 0;
			for (int i = 0; i < a.reach.length; i++) {
				// Masking reads each byte as 0..255, because the stored cast wraps values above
				// 127 to negative.
				if (Math.abs((a.reach[i] & 0xFF) - (b.reach[i] & 0xFF)) > 13) moved++; // 13 steps is about one block
			}
			return moved > 6;
		}

		@Override
		public boolean isRemoved() {
			// Either the flag or the entity's own removal retires the light.
			return removed || entity.method_31481();
		}
	}
}
