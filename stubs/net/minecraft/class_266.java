// Stand-in for Minecraft's ScoreboardObjective (class_266): a named objective of a scoreboard.
package net.minecraft;

public class class_266 {
	private final class_269 scoreboard;
	private final String name;
	private final class_274 criterion;
	private final class_2561 displayName;
	private final class_274.class_275 renderType;
	private final boolean displayAutoUpdate;
	private final class_9022 numberFormat;

	public class_266(class_269 scoreboard, String name, class_274 criterion, class_2561 displayName,
			class_274.class_275 renderType, boolean displayAutoUpdate, class_9022 numberFormat) {
		this.scoreboard = scoreboard;
		this.name = name;
		this.criterion = criterion;
		this.displayName = displayName;
		this.renderType = renderType;
		this.displayAutoUpdate = displayAutoUpdate;
		this.numberFormat = numberFormat;
	}

	// getScoreboard
	public class_269 method_1117() {
		return scoreboard;
	}

	// getName
	public String method_1113() {
		return name;
	}

	// getCriterion
	public class_274 method_1116() {
		return criterion;
	}

	// getDisplayName
	public class_2561 method_1114() {
		return displayName;
	}

	// getRenderType
	public class_274.class_275 method_1118() {
		return renderType;
	}

	@Override
	public String toString() {
		return "Objective{" + name + "}";
	}
}
