// Stand-in for Fabric Loader's FabricLoader: which mods are present, the game and config directories, mod containers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return standin.Loader.INSTANCE;
	}

	boolean isModLoaded(String id);

	Optional<ModContainer> getModContainer(String id);

	Path getGameDir();

	Path getConfigDir();
}
