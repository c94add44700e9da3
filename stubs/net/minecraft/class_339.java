// Stand-in for Minecraft's ClickableWidget (class_339): a widget with a box, a message, hover, focus and clicks.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
	protected int field_22758;
	protected int field_22759;
	protected boolean field_22762;
	public boolean field_22763 = true;
	public boolean field_22764 = true;
	protected float field_22765 = 1f;
	private int x;
	private int y;
	private class_2561 message;
	private boolean focused;

	public class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.field_22758 = width;
		this.field_22759 = height;
		this.message = message;
	}

	@Override
	public final void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		if (!field_22764) return;
		field_22762 = mouseX >= x && mouseY >= y
				&& mouseX < x + field_22758 && mouseY < y + field_22759;
		method_48579(context, mouseX, mouseY, deltaTicks);
	}

	// renderWidget
	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks);

	public int method_46426() {
		return x;
	}

	public int method_46427() {
		return y;
	}

	public void method_48229(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int method_25368() {
		return field_22758;
	}

	public int method_25364() {
		return field_22759;
	}

	public int method_55442() {
		return x + field_22758;
	}

	public int method_55443() {
		return y + field_22759;
	}

	public class_2561 method_25369() {
		return message;
	}

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public boolean method_25367() {
		return field_22762;
	}

	// isSelected: hovered or focused
	public boolean method_49606() {
		return field_22762 || focused;
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (field_22763 && field_22764 && method_25351(click.comp_4800()) && method_25405(click.comp_4798(), click.comp_4799())) {
			// The game plays the button click sound here before the click handler runs; this stub
			// plays no sound.
			method_25348(click, doubled);
			return true;
		}
		return false;
	}

	// onClick
	public void method_25348(class_11909 click, boolean doubled) {
	}

	// isValidClickButton: the left button
	protected boolean method_25351(class_11910 input) {
		return input.comp_4801() == 0;
	}

	@Override
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	// appendClickableNarrations
	protected abstract void method_47399(class_6382 builder);

	// appendDefaultNarrations: the message, and how to use it while active.
	protected void method_37021(class_6382 builder) {
		builder.put("title", message);
		// The game gives title and usage as narration parts, with translatable usage texts for
		// focused and hovered; here plain string keys and fixed English text are used.
		if (field_22763) builder.put("usage", class_2561.method_43470(focused ? "press Enter to activate" : "left click to activate"));
	}
}
