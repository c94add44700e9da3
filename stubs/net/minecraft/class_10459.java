// Stand-in for Minecraft's BooleanProperties (class_10459): the item model conditions known by id.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_10459 {
	// ID_MAPPER
	public static final class_5699.class_10388<class_2960, MapCodec<? extends class_10460>> field_55372 = new class_5699.class_10388<>();

	private class_10459() {
	}
}
