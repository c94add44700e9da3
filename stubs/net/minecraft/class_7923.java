// Stand-in for Minecraft's Registries (class_7923): the static registries; each owner class registers its own entries.
package net.minecraft;

public final class class_7923 {
	// REGISTRIES: every registry below, by its id
	public static final class_2378<class_2378<?>> field_41167 = new class_2370<>(class_5321.method_29180(class_2960.method_60656("root")), null);
	// BLOCK (Blocks registers), default minecraft:air
	public static final class_7922<class_2248> field_41175 = add(new class_2348<>("air", class_7924.field_41254, "net.minecraft.class_2246"));
	// ITEM (Items registers), default minecraft:air
	public static final class_7922<class_1792> field_41178 = add(new class_2348<>("air", class_7924.field_41197, "net.minecraft.class_1802"));
	// ENTITY_TYPE (EntityType registers), default minecraft:pig
	public static final class_7922<class_1299<?>> field_41177 = add(new class_2348<>("pig", key("entity_type"), "net.minecraft.class_1299"));
	// SOUND_EVENT (SoundEvents registers)
	public static final class_2378<class_3414> field_41172 = add(new class_2370<>(key("sound_event"), "net.minecraft.class_3417"));
	// PARTICLE_TYPE (ParticleTypes registers)
	public static final class_2378<class_2396<?>> field_41180 = add(new class_2370<>(key("particle_type"), "net.minecraft.class_2398"));
	// BLOCK_ENTITY_TYPE (BlockEntityType registers)
	public static final class_2378<class_2591<?>> field_41181 = add(new class_2370<>(key("block_entity_type"), "net.minecraft.class_2591"));
	// STATUS_EFFECT (StatusEffects registers)
	public static final class_2378<class_1291> field_41174 = add(new class_2370<>(key("mob_effect"), "net.minecraft.class_1294"));
	// ATTRIBUTE (EntityAttributes registers)
	public static final class_2378<class_1320> field_41190 = add(new class_2370<>(key("attribute"), "net.minecraft.class_5134"));

	private class_7923() {
	}

	private static <T> class_5321<class_2378<T>> key(String id) {
		return class_5321.method_29180(class_2960.method_60656(id));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <R extends class_2378<?>> R add(R registry) {
		((class_2378) field_41167).add(registry.registryKey(), registry);
		return registry;
	}
}
