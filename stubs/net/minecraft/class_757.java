// Stand-in for Minecraft's GameRenderer (class_757): the camera and the light map of the client.
package net.minecraft;

public class class_757 {
	private final class_4184 camera = new class_4184();
	private class_765 lightmap;

	// getCamera
	public class_4184 method_19418() {
		return camera;
	}

	// getLightmapTextureManager: made on first use.
	public class_765 method_22974() {
		if (lightmap == null) lightmap = new class_765();
		return lightmap;
	}
}
