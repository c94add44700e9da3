// Stand-in for Minecraft's Identifier (class_2960): a namespace:path id, checked for legal characters.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		if (!validNamespace(namespace)) {
			// Throws IllegalArgumentException here; Minecraft throws its own
			// InvalidIdentifierException for a bad namespace or path.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
		}
		if (!validPath(path)) {
			throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	// of(namespace, path)
	public static class_2960 method_60655(String namespace, String path) {
		return new class_2960(namespace, path);
	}

	// of("namespace:path"); no namespace means minecraft
	public static class_2960 method_60654(String id) {
		int colon = id.indexOf(':');
		if (colon < 0) return new class_2960("minecraft", id);
		return new class_2960(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
	}

	// ofVanilla(path)
	public static class_2960 method_60656(String path) {
		return new class_2960("minecraft", path);
	}

	// getPath
	public String method_12832() {
		return path;
	}

	// getNamespace
	public String method_12836() {
		return namespace;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(class_2960 other) {
		int c = path.compareTo(other.path);
		return c != 0 ? c : namespace.compareTo(other.namespace);
	}

	private static boolean validNamespace(String s) {
		if (s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}

	private static boolean validPath(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}
}
