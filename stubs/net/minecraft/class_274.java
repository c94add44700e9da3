// Stand-in for Minecraft's ScoreboardCriterion (class_274): what an objective counts; here only the plain ones.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_274 {
	private static final Map<String, class_274> CRITERIA = new HashMap<>();

	// DUMMY: set only by commands and code
	public static final class_274 field_1468 = new class_274("dummy", false);

	private final boolean readOnly;

	private class_274(String name, boolean readOnly) {
		this.readOnly = readOnly;
		CRITERIA.put(name, this);
	}

	// getOrCreateStatCriterion: a known criterion by name
	public static Optional<class_274> method_1224(String name) {
		// Only names registered in this class resolve. Minecraft also builds a criterion on demand
		// from a stat name, such as one that counts a mined block.
		return Optional.ofNullable(CRITERIA.get(name));
	}

	// isReadOnly
	public boolean method_1226() {
		return readOnly;
	}

	// getDefaultRenderType
	public class_275 method_1227() {
		return class_275.field_1472;
	}

	// RenderType
	public enum class_275 {
		field_1472, // INTEGER
		field_1471 // HEARTS
	}
}
