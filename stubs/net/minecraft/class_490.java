// Stand-in for Minecraft's InventoryScreen (class_490): the player's inventory with the crafting grid and the player drawn in a box.
package net.minecraft;

public class class_490 extends class_10260<class_1723> {
	private static final class_2960 TEXTURE = class_2960.method_60656("textures/gui/container/inventory.png");
	private final class_1657 player;

	public class_490(class_1657 player) {
		this(player, new class_1723(player.method_31548(), true, player));
	}

	private class_490(class_1657 player, class_1723 handler) {
		super(handler, new class_507<>(handler), player.method_31548(), class_2561.method_43471("container.crafting"));
		this.player = player;
		this.field_25267 = 97;
	}

	@Override
	protected void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY) {
		context.method_25291(class_10799.field_56883, TEXTURE, field_2776, field_2800, 0f, 0f, field_2792, field_2779, 256, 256, -1);
		method_2486(context, field_2776 + 26, field_2800 + 8, field_2776 + 75, field_2800 + 78, 30, 0.0625f, mouseX, mouseY, player);
	}

	// Only the crafting title; the inventory's own title is not shown here.
	@Override
	protected void method_2388(class_332 context, int mouseX, int mouseY) {
		context.method_51439(field_22793, field_22785, field_25267, field_25268, 0xFF404040, false);
	}

	// drawEntity: the entity in the box x1,y1 - x2,y2, turned toward the mouse.
	public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY,
			class_1309 entity) {
		// Nothing is drawn here: only a record with the entity's name and box is kept, and size,
		// scale and mouse are ignored. Minecraft draws the entity turned toward the mouse.
		context.record(class_332.Kind.ENTITY, entity.method_5477().getString(), x1, y1, x2, y2, -1);
	}
}
