// Stand-in for Minecraft's TrackedData (class_2940): the key of one synced entity value, with its starting value.
package net.minecraft;

/**
 * Minecraft's key holds an id and a data handler instead of a starting value. There the starting
 * value comes from the entity's tracker setup, not from the key.
 */
public final class class_2940<T> {
	private final String name;
	private final T initial;

	public class_2940(String name, T initial) {
		this.name = name;
		this.initial = initial;
	}

	public T initial() {
		return initial;
	}

	@Override
	public String toString() {
		return name;
	}
}
