// Stand-in for Minecraft's NbtHelper (class_2512): block states to and from NBT ({Name:..., Properties:{...}}).
package net.minecraft;

import java.util.Optional;

public final class class_2512 {
	public static class_2487 method_10686(class_2680 state) {
		class_2487 tag = new class_2487();
		tag.method_10582("Name", class_7923.field_41175.method_10221(state.method_26204()).toString());
		class_2487 properties = new class_2487();
		for (class_2769<?> property : state.method_28501()) {
			properties.method_10582(property.method_11899(), valueName(state, property));
		}
		if (!properties.method_33133()) tag.method_10566("Properties", properties);
		return tag;
	}

	// A missing or unknown block reads as air; a property value that does not parse keeps the default.
	public static class_2680 method_10681(class_7871<class_2248> blocks, class_2487 tag) {
		Optional<String> name = tag.method_10558("Name");
		if (name.isEmpty()) return class_2246.field_10124.method_9564();
		class_2960 id = class_2960.method_60654(name.get());
		Optional<? extends class_6880<class_2248>> block = blocks.method_46746(class_5321.method_29179(class_7924.field_41254, id));
		if (block.isEmpty()) return class_2246.field_10124.method_9564();
		class_2680 state = block.get().comp_349().method_9564();
		class_2487 properties = tag.method_68568("Properties");
		for (class_2769<?> property : state.method_28501()) {
			Optional<String> value = properties.method_10558(property.method_11899());
			if (value.isPresent()) state = withValue(state, property, value.get());
		}
		return state;
	}

	private static <T extends Comparable<T>> String valueName(class_2680 state, class_2769<T> property) {
		return property.method_11901(state.method_11654(property));
	}

	private static <T extends Comparable<T>> class_2680 withValue(class_2680 state, class_2769<T> property, String value) {
		Optional<T> parsed = property.method_11900(value);
		// An unparsable value is skipped silently here, while Minecraft's NbtHelper also keeps the
		// state but logs a warning.
		return parsed.isPresent() ? state.method_11657(property, parsed.get()) : state;
	}

	private class_2512() {
	}
}
