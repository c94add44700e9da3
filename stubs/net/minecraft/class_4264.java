// Stand-in for Minecraft's PressableWidget (class_4264): a widget pressed by a click or by Enter/Space while focused.
package net.minecraft;

public abstract class class_4264 extends class_339 {
	public class_4264(int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
	}

	// onPress
	public abstract void method_25306(class_11907 input);

	@Override
	protected final void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		method_75752(context, mouseX, mouseY, deltaTicks);
	}

	// what the button shows inside its box
	protected abstract void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks);

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		method_25306(click);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (!field_22763 || !field_22764) return false;
		int key = input.comp_4795();
		// Enter, Space and keypad Enter press it.
		if (key == 257 || key == 32 || key == 335) {
			// No click sound plays here, unlike Minecraft, which plays the button sound before the
			// press.
			method_25306(input);
			return true;
		}
		return false;
	}
}
