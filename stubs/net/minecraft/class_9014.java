// Stand-in for Minecraft's ScoreAccess (class_9014): read/write handle on one holder's score in one objective.
package net.minecraft;

public interface class_9014 {
	// getScore
	int method_55409();

	// setScore
	void method_55410(int score);

	// incrementScore(amount)
	default int method_55414(int amount) {
		int score = method_55409() + amount;
		method_55410(score);
		return score;
	}
}
