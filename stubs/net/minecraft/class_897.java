// Stand-in for Minecraft's EntityRenderer (class_897): takes what it draws from an entity into a render state, then submits it.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
	protected final class_898 field_4676;
	protected float field_4673;

	protected class_897(class_5617.class_5618 ctx) {
		this.field_4676 = ctx.dispatcher;
	}

	// createRenderState
	public abstract S method_55269();

	// updateRenderState
	public void method_62355(T entity, S state, float tickDelta) {
		class_243 pos = entity.method_30950(tickDelta);
		state.field_53325 = pos.field_1352;
		state.field_53326 = pos.field_1351;
		state.field_53327 = pos.field_1350;
		state.field_53328 = entity.field_6012 + tickDelta;
		state.field_53330 = entity.method_17682();
		state.field_53333 = entity.method_5767();
		state.field_61822 = field_4673;
		state.field_61820 = light(entity);
		double distance = field_4676.field_4686 == null ? 0.0 : entity.method_5707(field_4676.field_4686.method_71156());
		state.field_53337 = method_4071(entity, distance) ? entity.method_5797() : null;
	}

	// Packed block and sky light at the entity's block.
	private static int light(class_1297 entity) {
		class_1937 world = entity.method_73183();
		if (world == null) return 0;
		class_2338 at = class_2338.method_49638(entity.method_19538());
		// Block light is read as it stands, whereas Minecraft lights a burning entity at full
		// block light.
		return world.method_8314(class_1944.field_9282, at) << 4 | world.method_8314(class_1944.field_9284, at) << 20;
	}

	// hasLabel: a custom name, seen from within 64 blocks.
	protected boolean method_4071(T entity, double squaredDistanceToCamera) {
		return entity.method_16914() && squaredDistanceToCamera < 64 * 64;
	}
}
