// Stand-in for IrLite's ShadowRenderer: the origin of the light whose shadows are being drawn.
package org.qualet.irl.light.shadow;

public final class ShadowRenderer {
	private static double originX, originY, originZ;

	private ShadowRenderer() {
	}

	public static synchronized double currentOriginX() {
		return originX;
	}

	public static synchronized double currentOriginY() {
		return originY;
	}

	public static synchronized double currentOriginZ() {
		return originZ;
	}
}
