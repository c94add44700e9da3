// Stand-in for Minecraft's LivingEntityRenderer (class_922): a living entity's model, posed from its state, with feature layers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
		extends class_897<T, S> implements class_3883<S, M> {
	protected M field_4737;
	protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();
	protected final class_10442 field_55298;

	protected class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
		super(ctx);
		this.field_4737 = model;
		this.field_4673 = shadowRadius;
		this.field_55298 = ctx.itemModels;
	}

	// addFeature
	protected final boolean method_4046(class_3887<S, M> feature) {
		return field_4738.add(feature);
	}

	// getTexture
	public abstract class_2960 method_3885(S state);

	// isVisible
	protected boolean method_62483(S state) {
		return !state.field_53333;
	}

	@Override
	public void method_62355(T entity, S state, float tickDelta) {
		super.method_62355(entity, state, tickDelta);
		float body = class_3532.method_17821(tickDelta, entity.field_6220, entity.field_6283);
		float head = class_3532.method_17821(tickDelta, entity.field_6259, entity.field_6241);
		state.field_53446 = body;
		// A rider's body yaw is not clamped toward its head here, unlike Minecraft.
		state.field_53447 = class_3532.method_15393(head - body);
		state.field_53448 = entity.method_5695(tickDelta);
		state.field_53450 = entity.field_42108.method_48572(tickDelta);
		state.field_53451 = entity.field_42108.method_48570(tickDelta);
		state.field_53458 = entity.method_5799();
		state.field_53461 = state.field_53333;
		state.field_53465 = entity.method_18376();
	}
}
