// Stand-in for Minecraft's OptionsScreen (class_429): the game options, with Done going back to the screen that opened it.
package net.minecraft;

public class class_429 extends class_437 {
	private final class_437 parent;

	public class_429(class_437 parent, class_315 options) {
		super(class_2561.method_43471("options.title"));
		// The options argument is dropped and only a Done button is added, whereas Minecraft lists
		// the settings and saves them.
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		method_37063(new class_4185(field_22789 / 2 - 100, field_22790 / 6 + 168, 200, 20, class_2561.method_43471("gui.done"),
				button -> method_25419()));
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25394(context, mouseX, mouseY, deltaTicks);
		context.method_51439(field_22793, field_22785, (field_22789 - field_22793.method_27525(field_22785)) / 2, 15, 0xFFFFFFFF, true);
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}
}
