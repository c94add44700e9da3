// Stand-in for Minecraft's HandledScreen (class_465): a container screen that draws its background, slots with items, and labels.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
	protected int field_2792 = 176;
	protected int field_2779 = 166;
	protected final T field_2797;
	protected final class_2561 field_29347;
	protected int field_25267 = 8;
	protected int field_25268 = 6;
	protected int field_25269 = 8;
	protected int field_25270;
	protected int field_2776;
	protected int field_2800;

	protected class_465(T handler, class_1661 inventory, class_2561 title) {
		super(title);
		this.field_2797 = handler;
		this.field_29347 = class_2561.method_43471("container.inventory");
	}

	@Override
	protected void method_25426() {
		field_2776 = (field_22789 - field_2792) / 2;
		field_2800 = (field_22790 - field_2779) / 2;
		field_25270 = field_2779 - 94;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25394(context, mouseX, mouseY, deltaTicks);
		context.method_51448().pushMatrix();
		context.method_51448().translate(field_2776, field_2800);
		// Only each slot's item and its count are drawn here. Minecraft also highlights the slot
		// under the mouse, draws the held stack at the cursor and shows tooltips.
		for (class_1735 slot : field_2797.field_7761) {
			class_1799 stack = slot.method_7677();
			context.method_51427(stack, slot.field_7873, slot.field_7872);
			context.method_51431(field_22793, stack, slot.field_7873, slot.field_7872);
		}
		method_2388(context, mouseX, mouseY);
		context.method_51448().popMatrix();
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25420(context, mouseX, mouseY, deltaTicks);
		method_2389(context, deltaTicks, mouseX, mouseY);
	}

	// drawBackground
	protected abstract void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY);

	// drawForeground: the title and the player inventory's title, in the screen's own coordinates.
	protected void method_2388(class_332 context, int mouseX, int mouseY) {
		context.method_51439(field_22793, field_22785, field_25267, field_25268, 0xFF404040, false);
		context.method_51439(field_22793, field_29347, field_25269, field_25270, 0xFF404040, false);
	}
}
