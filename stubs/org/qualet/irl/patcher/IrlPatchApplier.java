// Stand-in for IrLite's IrlPatchApplier: checks a source pack and writes the patched copy, marked as patched.
package org.qualet.irl.patcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class IrlPatchApplier {
	// The marker file a patched pack folder carries.
	static final String MARKER = "irlite_patched.txt";

	private IrlPatchApplier() {
	}

	// A pack folder holding a shaders/ folder can be patched.
	public static PatchResult validate(Path source, IrlPatch patch) {
		if (!Files.isDirectory(source)) return new PatchResult(false, source + " is not a pack folder");
		if (!Files.isDirectory(source.resolve("shaders"))) return new PatchResult(false, source + " has no shaders folder");
		return new PatchResult(true, "ok");
	}

	// Copies the pack folder to out and marks the copy with the patch's name.
	public static PatchResult apply(Path source, Path out, IrlPatch patch) throws IOException {
		PatchResult check = validate(source, patch);
		if (!check.ok) return check;
		if (Files.exists(out)) return new PatchResult(false, out + " already exists");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			files = walk.toList();
		}
		int copied = 0;
		for (Path from : files) {
			Path to = out.resolve(source.relativize(from).toString());
			if (Files.isDirectory(from)) {
				Files.createDirectories(to);
			} else {
				Files.copy(from, to);
				copied++;
			}
		}
		Files.writeString(out.resolve(MARKER), patch.name + "\n");
		return new PatchResult(true, copied + " files copied, patch " + patch.name);
	}
}
