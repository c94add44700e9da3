// Stand-in for Fabric API's EntityModelLayerRegistry: the model description registered for each entity model layer.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_5601;
import net.minecraft.class_5607;

public final class EntityModelLayerRegistry {
	private static final Map<class_5601, TexturedModelDataProvider> PROVIDERS = new LinkedHashMap<>();

	private EntityModelLayerRegistry() {
	}

	public static synchronized void registerModelLayer(class_5601 modelLayer, TexturedModelDataProvider provider) {
		if (PROVIDERS.putIfAbsent(modelLayer, provider) != null)
			throw new IllegalArgumentException("Model layer " + modelLayer + " is already registered");
	}

	// Stand-in helper: the layer's model description, made by its provider; null for a layer never registered.
	public static synchronized class_5607 modelData(class_5601 modelLayer) {
		TexturedModelDataProvider provider = PROVIDERS.get(modelLayer);
		return provider == null ? null : provider.createModelData();
	}

	@FunctionalInterface
	public interface TexturedModelDataProvider {
		class_5607 createModelData();
	}
}
