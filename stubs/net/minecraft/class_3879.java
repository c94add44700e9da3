// Stand-in for Minecraft's Model (class_3879): a part tree posed from a render state.
package net.minecraft;

import java.util.List;

public abstract class class_3879<S> {
	protected final class_630 field_54014;
	// every part of the tree, root first
	protected final List<class_630> field_54013;

	protected class_3879(class_630 root) {
		this.field_54014 = root;
		this.field_54013 = root.method_62123();
	}

	// setAngles: each part starts again from its default transform.
	public void method_2819(S state) {
		for (class_630 part : field_54013) part.method_41923();
	}

	// getRootPart
	public final class_630 method_63512() {
		return field_54014;
	}
}
