// Stand-in for Minecraft's ComponentChanges (class_9326): the components a stack sets or removes over its item's defaults.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_9326 {
	private final Map<class_9331<?>, Optional<?>> changes;

	// A value for each set component; an empty Optional for each removed one.
	public class_9326(Map<class_9331<?>, ? extends Optional<?>> changes) {
		this.changes = new LinkedHashMap<>(changes);
	}

	// get: the change made to this component, or null when it is left as the item has it.
	@SuppressWarnings("unchecked")
	public <T> Optional<? extends T> method_57845(class_9331<? extends T> type) {
		return (Optional<? extends T>) changes.get(type);
	}

	@Override
	public String toString() {
		return changes.toString();
	}
}
