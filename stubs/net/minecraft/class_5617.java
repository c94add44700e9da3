// Stand-in for Minecraft's EntityRendererFactory (class_5617): makes a renderer from the shared context.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
	// create
	class_897<T, ?> method_32166(class_5618 ctx);

	// Context: what every renderer is made with.
	class class_5618 {
		final class_898 dispatcher;
		final class_10442 itemModels;

		public class_5618(class_898 dispatcher, class_10442 itemModels) {
			this.dispatcher = dispatcher;
			this.itemModels = itemModels;
		}

		// getPart: a fresh part tree baked from the layer's model description.
		public class_630 method_32167(class_5601 layer) {
			class_5607 data = EntityModelLayerRegistry.modelData(layer);
			if (data == null) throw new IllegalArgumentException("No model for layer " + layer);
			return data.method_32109();
		}
	}
}
