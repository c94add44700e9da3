// Stand-in for Minecraft's FluidState (class_3610): only the members this mod calls.
package net.minecraft;

import java.util.Map;

public final class class_3610 extends class_2688<class_3611, class_3610> {
	public class_3610(class_3611 fluid, Map<class_2769<?>, Comparable<?>> entries) {
		super(fluid, entries);
	}

	public boolean method_15769() {
		return field_24739 == class_3612.field_15906;
	}

	public boolean method_15767(class_6862<class_3611> tag) {
		return class_3486.contains(tag, field_24739);
	}
}
