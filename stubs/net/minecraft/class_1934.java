// Stand-in for Minecraft's GameMode (class_1934): only the members this mod and the host call.
package net.minecraft;

public enum class_1934 {
	field_9215("survival"),
	field_9220("creative"),
	field_9216("adventure"),
	field_9219("spectator");

	private final String id;

	class_1934(String id) {
		this.id = id;
	}

	public String method_8381() {
		return id;
	}

	public void method_8382(class_1656 abilities) {
		abilities.field_7478 = this == field_9220 || this == field_9219;
		abilities.field_7480 = this == field_9220 || this == field_9219;
		abilities.field_7477 = this == field_9220;
		abilities.field_7476 = this == field_9215 || this == field_9220;
		if (this == field_9219) abilities.field_7479 = true;
		else if (!abilities.field_7478) abilities.field_7479 = false;
	}
}
