// Stand-in for Minecraft's BlockEntityType (class_2591): only the members this mod calls.
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
	/**
	 * Registers the sign type for only these three blocks, while Minecraft's sign block entity
	 * type lists every wood's standing and wall sign.
	 */
	public static final class_2591<class_2625> field_11911 = register("sign", class_2625::new,
			class_2246.field_10121, class_2246.field_42736, class_2246.field_54721);

	private final class_5559<? extends T> factory;
	private final Set<class_2248> blocks;

	public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks) {
		this.factory = factory;
		this.blocks = Set.copyOf(blocks);
	}

	private static <T extends class_2586> class_2591<T> register(String id, class_5559<? extends T> factory, class_2248... blocks) {
		return class_2378.method_10230(class_7923.field_41181, class_2960.method_60655("minecraft", id),
				new class_2591<>(factory, Set.of(blocks)));
	}

	public T method_11032(class_2338 pos, class_2680 state) {
		return method_20526(state) ? factory.create(pos, state) : null;
	}

	public boolean method_20526(class_2680 state) {
		return blocks.contains(state.method_26204());
	}

	@FunctionalInterface
	public interface class_5559<T extends class_2586> {
		T create(class_2338 pos, class_2680 state);
	}
}
