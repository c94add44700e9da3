// Stand-in for Minecraft's PlayerSkinType (class_7920): the slim or wide arm model of a skin.
package net.minecraft;

public enum class_7920 {
	field_41122("slim"),
	field_41123("wide");

	private final String name;

	class_7920(String name) {
		this.name = name;
	}

	public String modelName() {
		return name;
	}
}
