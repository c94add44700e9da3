// Stand-in for Fabric Loader's side: reads fabric.mod.json from the class path, knows which mods are present, makes entrypoints.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class Loader implements FabricLoader {
	public static final Loader INSTANCE = new Loader();

	// The mod itself and the two integrations whose stand-ins are built in; nothing else is present.
	private static final Set<String> PRESENT = Set.of("jalvifen_maniac", "voicechat", "lambdynlights");

	private JsonObject modJson;
	private List<Path> modRoots;

	private Loader() {
	}

	@Override
	public boolean isModLoaded(String id) {
		// Real Fabric Loader answers from the mods it actually found; here these three ids are
		// always loaded and every other id never is.
		return PRESENT.contains(id);
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		if (!isModLoaded(id)) return Optional.empty();
		List<Path> roots = id.equals(modJson().get("id").getAsString()) ? modRoots : List.of();
		// Real containers also carry metadata and their own jar roots; here only root paths are
		// given, and only the mod named in fabric.mod.json has any.
		return Optional.of(() -> roots);
	}

	@Override
	public Path getGameDir() {
		return Paths.get("").toAbsolutePath();
	}

	@Override
	public Path getConfigDir() {
		Path dir = getGameDir().resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot create " + dir, e);
		}
		return dir;
	}

	// fabric.mod.json as found on the class path (read once).
	public synchronized JsonObject modJson() {
		if (modJson != null) return modJson;
		URL url = Loader.class.getClassLoader().getResource("fabric.mod.json");
		if (url == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
		try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			modJson = JsonParser.parseReader(r).getAsJsonObject();
			modRoots = List.of(rootOf(url));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + url, e);
		}
		return modJson;
	}

	private static Path rootOf(URL url) throws IOException {
		try {
			URI uri = url.toURI();
			if (uri.getScheme().equals("jar")) {
				try {
					return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
				} catch (FileSystemAlreadyExistsException e) {
					return FileSystems.getFileSystem(uri).getPath("/");
				}
			}
			return Paths.get(uri).getParent();
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
	}

	// Class names listed under entrypoints.<key>; an entry is a string or an object with "value".
	public List<String> entrypoints(String key) {
		List<String> out = new ArrayList<>();
		JsonObject all = modJson().getAsJsonObject("entrypoints");
		if (all == null || !all.has(key)) return out;
		for (JsonElement e : all.getAsJsonArray(key)) {
			out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
		}
		return out;
	}

	// Creates each entrypoint of a key as Fabric does: the class's no-argument constructor.
	public <T> List<T> createEntrypoints(String key, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (String name : entrypoints(key)) {
			try {
				Class<?> c = Class.forName(name, true, Loader.class.getClassLoader());
				// Fabric's default adapter also accepts `Class::member` for a static field or
				// method and honours an entry's adapter key; here every name is loaded as a class,
				// so such an entry throws.
				out.add(type.cast(c.getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalStateException("cannot create entrypoint " + key + " " + name, e);
			}
		}
		return out;
	}
}
