// Stand-in for Fabric API's KeyBindingHelper: a mod's key bindings join the game options' list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
	private static final List<class_304> MOD_KEYS = new ArrayList<>();

	private KeyBindingHelper() {
	}

	public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
		for (class_304 existing : MOD_KEYS) {
			if (existing == keyBinding) throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
			if (existing.method_1431().equals(keyBinding.method_1431())) {
				throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: " + keyBinding.method_1431() + "!");
			}
		}
		MOD_KEYS.add(keyBinding);
		class_310 client = class_310.method_1551();
		if (client != null) client.field_1690.addKey(keyBinding);
		return keyBinding;
	}
}
