// Stand-in for Minecraft's ReadableScoreboardScore (class_9013): a score that can be read.
package net.minecraft;

public interface class_9013 {
	// getScore
	int method_55397();
}
