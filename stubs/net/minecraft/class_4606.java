// Stand-in for Minecraft's EyesFeatureRenderer (class_4606): the model drawn again with an emissive layer.
package net.minecraft;

public abstract class class_4606<S extends class_10042, M extends class_583<S>> extends class_3887<S, M> {
	// Emissive: drawn at full block and sky light whatever the light around.
	private static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

	public class_4606(class_3883<S, M> context) {
		super(context);
	}

	// getEyesLayer
	public abstract class_1921 method_23193();
}
