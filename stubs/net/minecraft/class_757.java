// Stand-in for Minecraft's GameRenderer (class_757): the camera and the light map of the client.
package net.minecraft;

import org.joml.Matrix4f;

public class class_757 {
	private final class_4184 camera = new class_4184();
	private class_765 lightmap;
	// The view distance in blocks: the default 12 chunks (the stand-in has no render distance option).
	private static final float VIEW_DISTANCE = 12 * 16;

	// getCamera
	public class_4184 method_19418() {
		return camera;
	}

	// getFov: the field of view option (changingFov) or the plain 70 degrees; the stand-in has no FOV effects.
	public float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
		return changingFov ? class_310.method_1551().field_1690.method_41808().method_41753() : 70.0F;
	}

	// getBasicProjectionMatrix: a perspective of the window's shape, from 0.05 to four times the view distance.
	public Matrix4f method_22973(float fovDegrees) {
		class_1041 window = class_310.method_1551().method_22683();
		return new Matrix4f().perspective(fovDegrees * (float) (Math.PI / 180.0),
				(float) window.method_4489() / (float) window.method_4506(), 0.05F, VIEW_DISTANCE * 4.0F);
	}

	// getLightmapTextureManager: made on first use.
	public class_765 method_22974() {
		if (lightmap == null) lightmap = new class_765();
		return lightmap;
	}
}
