// Stand-in for IrLite's LightRegistry: the lights registered for the frame, by id.
package org.qualet.irl.light;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LightRegistry {
	private static final Map<Long, Light> LIGHTS = new LinkedHashMap<>();

	private LightRegistry() {
	}

	// A light as the stand-in keeps it: kind, place, direction (zero for a point), colour, brightness, reach, cone cosines, shadows.
	public record Light(String kind, double x, double y, double z, float dirX, float dirY, float dirZ,
			float r, float g, float b, float intensity, float range, float cosOuter, float cosInner, boolean castShadow, float cookie) {
	}

	// A spot light; a light with the same id is replaced.
	public static synchronized void registerSpot(double x, double y, double z, float dirX, float dirY, float dirZ,
			float r, float g, float b, float intensity, float range, float cosOuter, float cosInner,
			boolean flagA, boolean flagB, float p1, float p2, float p3, float p4, boolean castShadow,
			float cookieLayer, float u1, float u2, float u3, long id) {
		if (cosInner < cosOuter) throw new IllegalArgumentException("Inner cone wider than the outer one");
		LIGHTS.put(id, new Light("spot", x, y, z, dirX, dirY, dirZ, r, g, b, intensity, range, cosOuter, cosInner, castShadow, cookieLayer));
	}

	// A point light; a light with the same id is replaced.
	public static synchronized void registerPoint(double x, double y, double z, float r, float g, float b, float intensity, float range,
			boolean flagA, boolean flagB, float p1, float p2, float p3, float p4, boolean castShadow, long id) {
		LIGHTS.put(id, new Light("point", x, y, z, 0f, 0f, 0f, r, g, b, intensity, range, -1f, -1f, castShadow, -1f));
	}
}
