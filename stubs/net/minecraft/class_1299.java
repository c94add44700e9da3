// Stand-in for Minecraft's EntityType (class_1299): only the members this mod calls.
package net.minecraft;

public class class_1299<T extends class_1297> {
	public static final class_1299<class_1657> field_6097 = register("player", null, "Player", 0.6F, 1.8F, 1.62F);
	public static final class_1299<class_1632> field_6117 = register("vindicator", class_1632::new, "Vindicator", 0.6F, 1.95F, 1.6575F);
	public static final class_1299<class_1538> field_6112 = register("lightning_bolt", class_1538::new, "Lightning Bolt", 0.0F, 0.0F, 0.0F);
	public static final class_1299<class_8113.class_8122> field_42456 = register("item_display", class_8113.class_8122::new, "Item Display", 0.0F, 0.0F, 0.0F);
	public static final class_1299<class_8113.class_8123> field_42457 = register("text_display", class_8113.class_8123::new, "Text Display", 0.0F, 0.0F, 0.0F);
	public static final class_1299<class_8113.class_8115> field_42460 = register("block_display", class_8113.class_8115::new, "Block Display", 0.0F, 0.0F, 0.0F);
	public static final class_1299<class_8150> field_42623 = register("interaction", class_8150::new, "Interaction", 0.0F, 0.0F, 0.0F);
	public static final class_1299<class_1531> field_6131 = register("armor_stand", class_1531::new, "Armor Stand", 0.5F, 1.975F, 1.7775F);
	public static final class_1299<class_1533> field_6043 = register("item_frame", class_1533::new, "Item Frame", 0.5F, 0.5F, 0.0F);
	public static final class_1299<class_1542> field_6052 = register("item", class_1542::new, "Item", 0.25F, 0.25F, 0.2125F);
	public static final class_1299<class_11891> MANNEQUIN = register("mannequin", class_11891::new, "Mannequin", 0.6F, 1.8F, 1.62F);

	private final class_4049<T> factory;
	private final String name;
	private final class_4048 dimensions;

	public class_1299(class_4049<T> factory, String name, class_4048 dimensions) {
		this.factory = factory;
		this.name = name;
		this.dimensions = dimensions;
	}

	private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory, String name, float width,
			float height, float eyeHeight) {
		class_1299<T> type = new class_1299<>(factory, name, new class_4048(width, height, eyeHeight, false));
		return class_2378.method_10230(class_7923.field_41177, class_2960.method_60655("minecraft", id), type);
	}

	// create: a new entity of this type in the world, not yet added to it; null for types that can't be made so.
	public T method_5883(class_1937 world, class_3730 reason) {
		return factory == null ? null : factory.create(this, world);
	}

	// spawn: created, placed on the block's bottom centre and added to the world.
	public T method_47821(class_3218 world, class_2338 pos, class_3730 reason) {
		T entity = method_5883(world, reason);
		if (entity == null) return null;
		// Yaw is always 0 here and no mob initialization runs. Minecraft's spawn gives a mob a
		// random yaw and initializes it before adding it to the world.
		entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
		return world.method_8649(entity) ? entity : null;
	}

	public class_4048 method_18386() {
		return dimensions;
	}

	public float method_17685() {
		return dimensions.width();
	}

	public float method_17686() {
		return dimensions.height();
	}

	public class_2561 method_5897() {
		return class_2561.method_43470(name);
	}

	@Override
	public String toString() {
		return "EntityType[" + name + "]";
	}

	// EntityFactory
	@FunctionalInterface
	public interface class_4049<T extends class_1297> {
		T create(class_1299<T> type, class_1937 world);
	}
}
