// Stand-in for Minecraft's ScoreboardScore (class_267): one stored score value and its lock.
package net.minecraft;

/**
 * Only the value is kept here; Minecraft's score also holds a locked flag, display text and number
 * format.
 */
public class class_267 implements class_9013 {
	private int score;

	@Override
	public int method_55397() {
		return score;
	}

	// setScore
	public void method_55401(int score) {
		this.score = score;
	}
}
