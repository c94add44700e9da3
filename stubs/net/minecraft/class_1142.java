// Stand-in for Minecraft's MusicTracker (class_1142): the background music the client plays.
package net.minecraft;

public class class_1142 {
	private final class_1144 soundManager;
	private class_1113 current;

	public class_1142(class_1144 soundManager) {
		this.soundManager = soundManager;
	}

	// stop: the music playing ends.
	public void method_4859() {
		if (current != null) soundManager.method_4870(current);
		current = null;
	}
}
