// Stand-in for Minecraft's TexturedButtonWidget (class_344): a button drawn as one sprite chosen by its state.
package net.minecraft;

public class class_344 extends class_4185 {
	private final class_8666 textures;

	public class_344(int x, int y, int width, int height, class_8666 textures, class_4185.class_4241 onPress, class_2561 message) {
		super(x, y, width, height, message, onPress);
		this.textures = textures;
	}

	@Override
	protected void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		context.method_52707(class_10799.field_56883, textures.method_52729(field_22763, method_49606()), method_46426(),
				method_46427(), method_25368(), method_25364(), class_9848.method_61330(Math.round(field_22765 * 255), 0xFFFFFF));
	}
}
