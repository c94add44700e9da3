// Stand-in for Minecraft's AbstractBlock (class_4970): only the members this mod calls.
package net.minecraft;

import java.util.Map;
import java.util.function.ToIntFunction;

// What a block is made of (its settings) and its default shapes; its states are class_4971.
public abstract class class_4970 {
	protected final class_2251 field_23155;
	protected final boolean field_23159;
	protected final class_2498 field_23162;

	protected class_4970(class_2251 settings) {
		this.field_23155 = settings;
		this.field_23159 = settings.collidable;
		this.field_23162 = settings.soundGroup;
	}

	// Full cube unless a block says otherwise.
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return class_259.method_1077();
	}

	protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return field_23159 ? state.method_26172(world, pos, context) : class_259.method_1073();
	}

	protected class_3610 method_9545(class_2680 state) {
		return class_3612.field_15906.method_15785();
	}

	public static class class_2251 {
		boolean collidable = true;
		boolean opaque = true;
		boolean isAir;
		class_2498 soundGroup = class_2498.field_11544;
		ToIntFunction<class_2680> luminance = state -> 0;

		private class_2251() {
		}

		public static class_2251 method_9637() {
			return new class_2251();
		}

		public class_2251 method_9634() {
			collidable = false;
			opaque = false;
			return this;
		}

		public class_2251 method_22488() {
			opaque = false;
			return this;
		}

		public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
			this.luminance = luminance;
			return this;
		}

		public class_2251 method_9626(class_2498 soundGroup) {
			this.soundGroup = soundGroup;
			return this;
		}

		public class_2251 method_26250() {
			isAir = true;
			return this;
		}
	}

	public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
		private final int luminance;
		private final boolean isAir;
		private final boolean opaque;
		private Boolean solid;
		private Boolean opaqueFullCube;

		protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
			super(block, entries);
			class_2251 settings = block.field_23155;
			this.isAir = settings.isAir;
			this.opaque = settings.opaque;
			this.luminance = settings.luminance.applyAsInt(method_26233());
		}

		protected abstract class_2680 method_26233();

		public class_2248 method_26204() {
			return field_24739;
		}

		public boolean method_27852(class_2248 block) {
			return field_24739 == block;
		}

		public boolean method_26164(class_6862<class_2248> tag) {
			return class_3481.contains(tag, field_24739);
		}

		public boolean method_26215() {
			return isAir;
		}

		public int method_26213() {
			return luminance;
		}

		public boolean method_26225() {
			return opaque;
		}

		// isOpaqueFullCube: opaque, and its outline fills the whole block.
		public boolean method_26216() {
			if (opaqueFullCube == null) {
				// Shapes here are asked for with a null world, where Minecraft passes an empty
				// block view, so a shape method that reads its world gets null in this stub.
				opaqueFullCube = opaque && class_2248.method_9614(method_26218(null, new class_2338(0, 0, 0)));
			}
			return opaqueFullCube;
		}

		// Whether the level keeps a block entity beside this state.
		public boolean method_31709() {
			return field_24739 instanceof class_2343;
		}

		public class_2498 method_26231() {
			return field_24739.field_23162;
		}

		public class_3610 method_26227() {
			return field_24739.method_9545(method_26233());
		}

		public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) {
			return field_24739.method_9530(method_26233(), world, pos, context);
		}

		public class_265 method_26218(class_1922 world, class_2338 pos) {
			return method_26172(world, pos, class_3726.method_16194());
		}

		public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) {
			return field_24739.method_9549(method_26233(), world, pos, context);
		}

		public class_265 method_26220(class_1922 world, class_2338 pos) {
			return method_26194(world, pos, class_3726.method_16194());
		}

		// Collision shape is one full cube.
		public boolean method_26234(class_1922 world, class_2338 pos) {
			return class_2248.method_9614(method_26220(world, pos));
		}

		// "Solid" in the legacy sense: a collision box big enough on average, or a full block high.
		public boolean method_51367() {
			if (solid == null) {
				class_265 shape = method_26220(null, new class_2338(0, 0, 0));
				if (shape.method_1110()) {
					solid = false;
				} else {
					class_238 box = shape.method_1107();
					double average = (box.method_17939() + box.method_17940() + box.method_17941()) / 3.0;
					// Minecraft also lets a block's settings force this answer either way; this
					// stub has no such flags and always measures the collision box.
					solid = average >= 0.7291666666666666 || box.method_17940() >= 1.0;
				}
			}
			return solid;
		}
	}
}
