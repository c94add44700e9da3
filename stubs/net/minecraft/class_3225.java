// Stand-in for Minecraft's ServerPlayerInteractionManager (class_3225): the game mode a server player is in.
package net.minecraft;

public class class_3225 {
	protected final class_3222 field_14008;
	private class_1934 gameMode = class_1934.field_9215;
	private class_1934 previousGameMode;

	public class_3225(class_3222 player) {
		this.field_14008 = player;
	}

	public class_1934 method_14257() {
		return gameMode;
	}

	public boolean method_30118(class_1934 mode) {
		if (mode == gameMode) return false;
		method_14261(mode, gameMode);
		return true;
	}

	protected void method_14261(class_1934 mode, class_1934 previous) {
		previousGameMode = previous;
		gameMode = mode;
		// The abilities change, but no ability update is sent to the client as the real manager
		// does.
		mode.method_8382(field_14008.method_31549());
	}
}
