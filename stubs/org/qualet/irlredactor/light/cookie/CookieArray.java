// Stand-in for IrLite's CookieArray: light cookie textures by name, each given the next layer the first time it is asked for.
package org.qualet.irlredactor.light.cookie;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CookieArray {
	private static final Map<String, Integer> LAYERS = new LinkedHashMap<>();

	private CookieArray() {
	}

	public static synchronized int resolve(String name) {
		return LAYERS.computeIfAbsent(name, n -> LAYERS.size());
	}
}
