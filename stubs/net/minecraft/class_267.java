// Stand-in for Minecraft's ScoreboardScore (class_267): one stored score value and its lock.
package net.minecraft;

public class class_267 implements class_9013 {
	private int score;
	private boolean locked = true;

	@Override
	public int method_55397() {
		return score;
	}

	// setScore
	public void method_55401(int score) {
		this.score = score;
	}

	@Override
	public boolean method_1131() {
		return locked;
	}

	// setLocked
	public void method_1125(boolean locked) {
		this.locked = locked;
	}
}
