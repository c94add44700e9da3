// Stand-in for Fabric API's PackActivationType: whether a built-in resource pack starts on, off, or can't be turned off.
package net.fabricmc.fabric.api.resource.v1.pack;

public enum PackActivationType {
	NORMAL,
	DEFAULT_ENABLED,
	ALWAYS_ENABLED;

	public boolean isEnabledByDefault() {
		return this == DEFAULT_ENABLED || this == ALWAYS_ENABLED;
	}
}
