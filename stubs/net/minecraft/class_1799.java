// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and the components set on top of the item's defaults.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

	private final class_1792 item;
	private int count;
	// Set values (present) and removed defaults (empty), over the item's defaults.
	private final Map<class_9331<?>, Optional<Object>> changes = new LinkedHashMap<>();

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item.method_8389();
		this.count = count;
	}

	public class_1792 method_7909() {
		return method_7960() ? class_1802.field_8162 : item;
	}

	public boolean method_7960() {
		return this == field_8037 || item == class_1802.field_8162 || count <= 0;
	}

	public boolean method_31574(class_1792 item) {
		return method_7909() == item;
	}

	public boolean method_31573(class_6862<class_1792> tag) {
		return !method_7960() && class_3489.contains(tag, item);
	}

	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	public void method_7939(int count) {
		if (this != field_8037) this.count = count;
	}

	public void method_7933(int amount) {
		method_7939(count + amount);
	}

	public void method_7934(int amount) {
		method_7933(-amount);
	}

	public int method_7914() {
		Integer max = method_58694(class_9334.field_50071);
		return max != null ? max : 1;
	}

	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<? extends T> type) {
		// A used-up (empty) stack has no components, the ones it was given included.
		if (method_7960()) return null;
		Optional<Object> changed = changes.get(type);
		if (changed != null) return (T) changed.orElse(null);
		return item.defaultComponent(type);
	}

	// Sets a component and returns its previous value; null removes it.
	public <T> T method_57379(class_9331<? super T> type, T value) {
		if (this == field_8037) return null;
		@SuppressWarnings("unchecked")
		T previous = (T) method_58694(type);
		changes.put(type, Optional.ofNullable(value));
		return previous;
	}

	// getComponentChanges
	public class_9326 method_57380() {
		return new class_9326(new LinkedHashMap<>(changes));
	}

	// getDefaultComponents: the item's own values.
	public class_9323 method_58658() {
		return method_7960() ? class_1802.field_8162::defaultComponent : item::defaultComponent;
	}

	// getName: the custom name, else the item name.
	public class_2561 method_7964() {
		class_2561 custom = method_58694(class_9334.field_49631);
		if (custom != null) return custom;
		class_2561 name = method_58694(class_9334.field_50239);
		return name != null ? name : class_2561.method_43470(String.valueOf(method_7909()));
	}

	// getUseAction
	public class_1839 method_7976() {
		// Read from the item alone, unlike Minecraft, where the item asks the stack's consumable
		// component, so setting that component on a stack changes nothing here.
		return method_7909().useAction;
	}

	public class_1799 method_7972() {
		if (method_7960()) return field_8037;
		class_1799 copy = new class_1799(item, count);
		copy.changes.putAll(changes);
		return copy;
	}

	// areEqual: same item, count and components.
	public static boolean method_7973(class_1799 a, class_1799 b) {
		return a == b || a.method_7947() == b.method_7947() && method_31577(a, b);
	}

	public static boolean method_31577(class_1799 a, class_1799 b) {
		if (a.method_7909() != b.method_7909()) return false;
		if (a.method_7960() && b.method_7960()) return true;
		java.util.Set<class_9331<?>> types = new java.util.HashSet<>(a.changes.keySet());
		types.addAll(b.changes.keySet());
		for (class_9331<?> type : types) {
			if (!java.util.Objects.equals(a.method_58694(type), b.method_58694(type))) return false;
		}
		return true;
	}

	private Map<class_9331<?>, Object> effectiveComponents() {
		Map<class_9331<?>, Object> all = new LinkedHashMap<>();
		changes.forEach((type, value) -> value.ifPresent(v -> all.put(type, v)));
		return all;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder().append(method_7947()).append(' ').append(method_7909());
		Map<class_9331<?>, Object> set = effectiveComponents();
		if (!set.isEmpty()) b.append(' ').append(set);
		return b.toString();
	}
}
