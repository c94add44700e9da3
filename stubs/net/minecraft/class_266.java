// Stand-in for Minecraft's ScoreboardObjective (class_266): a named objective of a scoreboard.
package net.minecraft;

public class class_266 {
	private final String name;
	private final class_274 criterion;

	/**
	 * Only the name and criterion are kept here. The scoreboard, display name, render type,
	 * auto-update flag and number format are dropped, while Minecraft's objective stores all of
	 * them.
	 */
	public class_266(class_269 scoreboard, String name, class_274 criterion, class_2561 displayName,
			class_274.class_275 renderType, boolean displayAutoUpdate, class_9022 numberFormat) {
		this.name = name;
		this.criterion = criterion;
	}

	// getName
	public String method_1113() {
		return name;
	}

	// getCriterion
	public class_274 method_1116() {
		return criterion;
	}

	@Override
	public String toString() {
		return "Objective{" + name + "}";
	}
}
