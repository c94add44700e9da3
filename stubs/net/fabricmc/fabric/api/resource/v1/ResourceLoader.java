// Stand-in for Fabric API's ResourceLoader: only the built-in resource packs a mod ships.
package net.fabricmc.fabric.api.resource.v1;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class ResourceLoader {
	private ResourceLoader() {
	}

	// registerBuiltinPack: the pack is the folder resourcepacks/<id path> of the mod; false when the mod has none.
	public static synchronized boolean registerBuiltinPack(class_2960 id, ModContainer container, class_2561 displayName,
			PackActivationType activationType) {
		Optional<Path> root = container.findPath("resourcepacks/" + id.method_12832());
		if (root.isEmpty()) {
			System.out.println("[client] built-in resource pack " + id + " (" + displayName.getString() + "): not in the mod's files");
			return false;
		}
		// Nothing is registered here: this stub prints the pack and returns true when its folder
		// exists, while Fabric API adds the pack to the game's pack list.
		System.out.println("[client] built-in resource pack " + id + " (" + displayName.getString() + ")"
				+ (activationType.isEnabledByDefault() ? " enabled" : "") + " (" + activationType + ") from " + root.get());
		return true;
	}
}
