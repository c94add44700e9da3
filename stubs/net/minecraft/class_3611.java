// Stand-in for Minecraft's Fluid (class_3611): only the members this mod calls.
package net.minecraft;

import java.util.Map;

public class class_3611 {
	private final String name;
	private final class_3610 defaultState;

	protected class_3611(String name) {
		this.name = name;
		this.defaultState = new class_3610(this, Map.of());
	}

	public class_3610 method_15785() {
		return defaultState;
	}

	@Override
	public String toString() {
		return "Fluid{minecraft:" + name + "}";
	}
}
