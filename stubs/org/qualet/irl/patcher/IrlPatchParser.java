// Stand-in for IrLite's IrlPatchParser: reads a patch's `name` and `target` lines (`key = value`, `#` comments).
package org.qualet.irl.patcher;

public final class IrlPatchParser {
	private IrlPatchParser() {
	}

	public static IrlPatch parse(String text) {
		String name = null, target = null;
		int n = 0;
		for (String raw : text.split("\\R")) {
			n++;
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			if (eq < 0) continue;
			String key = line.substring(0, eq).strip(), value = line.substring(eq + 1).strip();
			if (key.equals("name")) name = value;
			else if (key.equals("target")) target = value;
		}
		if (name == null) throw new IllegalArgumentException("Patch has no name (" + n + " lines read)");
		return new IrlPatch(name, target);
	}
}
