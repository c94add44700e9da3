// Stand-in for IrLite's LightConfig: the light settings, as public static fields.
package org.qualet.irlredactor.light;

public final class LightConfig {
	public static int vlSteps = 32;
	public static float vlMaxDist = 64.0f;
	public static int vlShadowStride = 2;
	public static int vlNoiseStride = 2;
	public static boolean vlDitherTemporal = false;
	public static int shadowQuality = 1;
	public static int shadowBlockRadius = 24;
	public static int shadowBakeBudget = 4;
	public static boolean outline = true;
	public static boolean autoLights = true;

	private LightConfig() {
	}
}
