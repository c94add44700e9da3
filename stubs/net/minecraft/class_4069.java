// Stand-in for Minecraft's ParentElement (class_4069): hands input to its children and keeps one focused.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
	List<? extends class_364> method_25396();

	class_364 method_25399();

	void method_25395(class_364 focused);

	boolean method_25397();

	void method_25398(boolean dragging);

	@Override
	default boolean method_25402(class_11909 click, boolean doubled) {
		// Every child is offered the click in turn here, whereas Minecraft offers it only to the
		// child under the mouse.
		for (class_364 child : method_25396()) {
			if (child.method_25402(click, doubled)) {
				method_25395(child);
				if (click.method_74245() == 0) method_25398(true);
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean method_25406(class_11909 click) {
		if (click.method_74245() == 0 && method_25397()) {
			method_25398(false);
			class_364 focused = method_25399();
			if (focused != null) return focused.method_25406(click);
		}
		return false;
	}

	@Override
	default boolean method_25404(class_11908 input) {
		class_364 focused = method_25399();
		return focused != null && focused.method_25404(input);
	}

	@Override
	default void method_25365(boolean focused) {
	}
}
