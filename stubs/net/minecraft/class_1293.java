// Stand-in for Minecraft's StatusEffectInstance (class_1293): an effect with duration (-1 = infinite) and amplifier.
package net.minecraft;

public class class_1293 {
	private final class_6880<class_1291> type;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean showParticles;
	private boolean showIcon;

	public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles) {
		this(type, duration, amplifier, ambient, showParticles, showParticles);
	}

	public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles,
			boolean showIcon) {
		this.type = type;
		this.duration = duration;
		this.amplifier = class_3532.method_15340(amplifier, 0, 255);
		this.ambient = ambient;
		this.showParticles = showParticles;
		this.showIcon = showIcon;
	}

	public class_1293(class_1293 other) {
		this(other.type, other.duration, other.amplifier, other.ambient, other.showParticles, other.showIcon);
	}

	public class_6880<class_1291> method_5579() {
		return type;
	}

	public int method_5584() {
		return duration;
	}

	public int method_5578() {
		return amplifier;
	}

	// upgrade: a higher amplifier replaces this one; the same amplifier keeps the longer duration.
	public boolean method_5590(class_1293 that) {
		if (that.type != type) return false;
		boolean changed = false;
		// No hidden effect is kept here: speed II for 600 ticks upgraded by speed III for 100
		// becomes III for 100 and the II is lost, where Minecraft resumes it afterwards.
		if (that.amplifier > amplifier) {
			amplifier = that.amplifier;
			duration = that.duration;
			changed = true;
		} else if (that.amplifier == amplifier && longer(that.duration, duration)) {
			duration = that.duration;
			changed = true;
		}
		if (that.ambient != ambient || that.showParticles != showParticles || that.showIcon != showIcon) {
			ambient = that.ambient;
			showParticles = that.showParticles;
			showIcon = that.showIcon;
			changed = true;
		}
		return changed;
	}

	private static boolean longer(int a, int b) {
		return a == -1 ? b != -1 : b != -1 && a > b;
	}

	// One tick: false once the time is up.
	boolean tickDown() {
		if (duration == -1) return true;
		if (duration > 0) duration--;
		return duration > 0;
	}

	@Override
	public String toString() {
		return type.comp_349() + " x " + (amplifier + 1) + ", Duration: " + (duration == -1 ? "infinite" : duration);
	}
}
