// Stand-in for Minecraft's RenderLayers (class_12249): render layers made per texture and kept.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_12249 {
	private static final Map<class_2960, class_1921> EYES = new ConcurrentHashMap<>();

	private class_12249() {
	}

	// eyes: an emissive layer drawn over the model.
	public static class_1921 method_76014(class_2960 texture) {
		return EYES.computeIfAbsent(texture, t -> new class_1921("eyes", t));
	}
}
