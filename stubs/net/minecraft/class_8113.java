// Stand-in for Minecraft's DisplayEntity (class_8113): only the members this mod calls.
package net.minecraft;

public abstract class class_8113 extends class_1297 {
	private static final String TRANSFORMATION = "transformation";
	private float viewRange = 1.0F;
	private int interpolationDuration;
	private int startInterpolation;
	private int teleportDuration;
	private class_8104 brightness;
	private class_4590 previousTransformation;

	protected class_8113(class_1299<? extends class_8113> type, class_1937 world) {
		super(type, world);
		method_5875(true);
	}

	public static class_4590 method_48845(class_2945 dataTracker) {
		return dataTracker.get(TRANSFORMATION, class_4590.method_22931());
	}

	public void method_48849(class_4590 transformation) {
		this.previousTransformation = method_48845(method_5841());
		method_5841().set(TRANSFORMATION, transformation);
	}

	// getRenderState: what the renderer draws; the transformation eases from the last one to the new one.
	public class_8229 method_49777() {
		class_4590 from = previousTransformation;
		class_4590 to = method_48845(method_5841());
		// The easing runs over the whole delta whenever a duration is set. The start tick and
		// teleport duration are never read, whereas Minecraft times the easing in ticks from the
		// start it is given.
		return new class_8229(delta -> from == null || interpolationDuration <= 0 || delta >= 1.0F ? to : lerp(from, to, delta));
	}

	private static class_4590 lerp(class_4590 a, class_4590 b, float t) {
		return new class_4590(a.method_35865().lerp(b.method_35865(), t), a.method_22937().slerp(b.method_22937(), t),
				a.method_35866().lerp(b.method_35866(), t), a.method_35867().slerp(b.method_35867(), t));
	}

	/**
	 * These setters only store a field that nothing here reads, whereas Minecraft writes each
	 * value to tracked data sent to clients.
	 */
	public void method_48861(float viewRange) {
		this.viewRange = viewRange;
	}

	public void method_52524(int duration) {
		this.interpolationDuration = duration;
	}

	public void method_52525(int start) {
		this.startInterpolation = start;
	}

	public void method_52526(int duration) {
		this.teleportDuration = duration;
	}

	// setBrightness: null lets the display take the light where it stands.
	public void method_48846(class_8104 brightness) {
		this.brightness = brightness;
	}

	// AbstractInterpolator: a value between the last one and the current one.
	@FunctionalInterface
	public interface class_8118<T> {
		T method_48888(float delta);
	}

	// RenderState
	public record class_8229(class_8118<class_4590> comp_1328) {
	}

	// BlockDisplayEntity
	public static class class_8115 extends class_8113 {
		private class_2680 blockState = class_2246.field_10124.method_9564();

		public class_8115(class_1299<? extends class_8115> type, class_1937 world) {
			super(type, world);
		}

		public void method_48883(class_2680 state) {
			this.blockState = state;
		}
	}

	// ItemDisplayEntity
	public static class class_8122 extends class_8113 {
		private class_1799 stack = class_1799.field_8037;

		public class_8122(class_1299<? extends class_8122> type, class_1937 world) {
			super(type, world);
		}

		public void method_48897(class_1799 stack) {
			this.stack = stack;
		}

		public class_1799 method_48900() {
			return stack;
		}
	}

	// TextDisplayEntity
	public static class class_8123 extends class_8113 {
		private class_2561 text = class_2561.method_43470("");
		private int lineWidth = 200;
		private int background = 0x40000000;

		public class_8123(class_1299<? extends class_8123> type, class_1937 world) {
			super(type, world);
		}

		public void method_48911(class_2561 text) {
			this.text = text;
		}

		public void method_48908(int lineWidth) {
			this.lineWidth = lineWidth;
		}

		public void method_48910(int background) {
			this.background = background;
		}
	}
}
