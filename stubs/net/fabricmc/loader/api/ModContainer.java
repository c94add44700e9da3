// Stand-in for Fabric Loader's ModContainer: a loaded mod and the files it ships.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface ModContainer {
	List<Path> getRootPaths();

	default Optional<Path> findPath(String file) {
		for (Path root : getRootPaths()) {
			Path p = root.resolve(file.replace("/", root.getFileSystem().getSeparator()));
			if (java.nio.file.Files.exists(p)) return Optional.of(p);
		}
		return Optional.empty();
	}
}
