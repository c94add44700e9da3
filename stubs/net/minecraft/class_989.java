// Stand-in for Minecraft's HeldItemFeatureRenderer (class_989): each hand's item, placed at the end of the model's arm.
package net.minecraft;

public class class_989<S extends class_10426, M extends class_583<S> & class_3881<S>> extends class_3887<S, M> {
	public class_989(class_3883<S, M> context) {
		super(context);
	}
}
