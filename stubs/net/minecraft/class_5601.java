// Stand-in for Minecraft's EntityModelLayer (class_5601): a model's id and layer name.
package net.minecraft;

import java.util.Objects;

public final class class_5601 {
	private final class_2960 id;
	private final String name;

	/**
	 * A null id or name throws here; Minecraft's record takes them unchecked.
	 */
	public class_5601(class_2960 id, String name) {
		this.id = Objects.requireNonNull(id);
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5601 l && l.id.equals(id) && l.name.equals(name);
	}

	@Override
	public int hashCode() {
		return 31 * id.hashCode() + name.hashCode();
	}

	@Override
	public String toString() {
		return id + "#" + name;
	}
}
