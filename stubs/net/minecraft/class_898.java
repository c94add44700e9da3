// Stand-in for Minecraft's EntityRenderDispatcher (class_898): the renderer of each entity type, and render states made with them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public class class_898 {
	// The camera the render states are measured from; may be unset.
	public class_4184 field_4686;
	private final class_5617.class_5618 context;
	private final Map<class_1299<?>, class_897<?, ?>> renderers = new HashMap<>();
	private final class_1007<?> wide;
	private final class_1007<?> slim;
	// Entities of a type without a renderer get their position, age and name taken all the same.
	private final class_897<class_1297, class_10017> plain;

	public class_898(class_10442 itemModels) {
		this.context = new class_5617.class_5618(this, itemModels);
		this.wide = new class_1007<>(context, false);
		this.slim = new class_1007<>(context, true);
		this.plain = new class_897<>(context) {
			@Override
			public class_10017 method_55269() {
				return new class_10017();
			}
		};
	}

	// getRenderer: made from the registered factory the first time a type is asked for.
	@SuppressWarnings("unchecked")
	public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
		if (entity instanceof class_11890 player) return (class_897<? super E, ?>) (class_897<?, ?>) method_74405(player);
		class_1299<?> type = entity.method_5864();
		class_897<?, ?> renderer = renderers.get(type);
		if (renderer == null) {
			// Renderers are built on first use, with a plain fallback, whereas Minecraft builds
			// every renderer on resource reload.
			class_5617<?> factory = EntityRendererRegistry.factory(type);
			if (factory == null) return plain;
			renderer = factory.method_32166(context);
			renderers.put(type, renderer);
		}
		return (class_897<? super E, ?>) renderer;
	}

	// getPlayerRenderer: slim or wide arms after the player's skin.
	@SuppressWarnings("unchecked")
	public <T extends class_11890> class_1007<T> method_74405(T player) {
		return (class_1007<T>) (slimArms(player) ? slim : wide);
	}

	// Slim arms when the player's skin says so; mannequins and other player-like entities have wide arms.
	private static boolean slimArms(class_11890 player) {
		return player instanceof class_742 client && client.method_52814() != null
				&& client.method_52814().comp_1629() == class_7920.field_41122;
	}

	// getAndUpdateRenderState
	@SuppressWarnings({"unchecked", "rawtypes"})
	public class_10017 method_72977(class_1297 entity, float tickDelta) {
		class_897 renderer = method_3953(entity);
		class_10017 state = renderer.method_55269();
		renderer.method_62355(entity, state, tickDelta);
		return state;
	}
}
