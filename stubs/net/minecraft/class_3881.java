// Stand-in for Minecraft's ModelWithArms (class_3881): a model that can move the matrices to a hand.
package net.minecraft;

public interface class_3881<S> {
	// setArmAngle
	void method_2803(S state, class_1306 arm, class_4587 matrices);
}
