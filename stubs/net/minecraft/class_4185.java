// Stand-in for Minecraft's ButtonWidget (class_4185): a pressable button that runs its press action.
package net.minecraft;

public class class_4185 extends class_4264 {
	@FunctionalInterface
	public interface class_4241 {
		void onPress(class_4185 button);
	}

	protected final class_4241 field_22767;

	public class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
		super(x, y, width, height, message);
		this.field_22767 = onPress;
	}

	@Override
	public void method_25306(class_11907 input) {
		field_22767.onPress(this);
	}

	// The vanilla button sprite and the message centred on it.
	@Override
	protected void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		String sprite = !field_22763 ? "widget/button_disabled" : method_49606() ? "widget/button_highlighted" : "widget/button";
		context.method_52707(class_10799.field_56883, class_2960.method_60656(sprite), method_46426(), method_46427(),
				method_25368(), method_25364(), class_9848.method_61330(Math.round(field_22765 * 255), 0xFFFFFF));
		class_327 font = class_310.method_1551().field_1772;
		class_2561 message = method_25369();
		int color = field_22763 ? 0xFFFFFF : 0xA0A0A0;
		// The message is centred here with no clipping, whereas Minecraft scrolls a message that
		// is wider than the button inside it.
		context.method_51439(font, message, method_46426() + (method_25368() - font.method_27525(message)) / 2,
				method_46427() + (method_25364() - 8) / 2, class_9848.method_61330(Math.round(field_22765 * 255), color), true);
	}

	@Override
	protected void method_47399(class_6382 builder) {
		method_37021(builder);
	}
}
