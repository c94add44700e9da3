// Stand-in for Minecraft's NbtCompound (class_2487): typed values by key; toString writes SNBT.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class class_2487 implements class_2520 {
	private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
	/**
	 * Keeps keys in insertion order, so key iteration follows the order of puts, while Minecraft's
	 * NbtCompound keeps its entries in a HashMap with no set order.
	 */
	private final Map<String, class_2520> entries = new LinkedHashMap<>();

	@Override
	public class_2487 method_10707() {
		class_2487 copy = new class_2487();
		entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
		return copy;
	}

	public Set<String> method_10541() { return entries.keySet(); }

	public boolean method_33133() { return entries.isEmpty(); }

	public boolean method_10545(String key) { return entries.containsKey(key); }

	public class_2520 method_10580(String key) { return entries.get(key); }

	public class_2520 method_10566(String key, class_2520 element) {
		if (element == null) throw new NullPointerException("Invalid null NBT value with key " + key);
		return entries.put(key, element);
	}

	public void method_10582(String key, String value) { entries.put(key, class_2519.method_23256(value)); }

	public void method_10556(String key, boolean value) { entries.put(key, class_2481.method_23234(value)); }

	private Optional<class_2514> number(String key) {
		return entries.get(key) instanceof class_2514 n ? Optional.of(n) : Optional.empty();
	}

	public Optional<Integer> method_10550(String key) { return number(key).map(class_2514::method_10701); }

	public Optional<Float> method_10583(String key) { return number(key).map(class_2514::method_10700); }

	public Optional<Boolean> method_10577(String key) { return number(key).map(n -> n.method_10698() != 0); }

	public boolean method_68566(String key, boolean fallback) { return method_10577(key).orElse(fallback); }

	public Optional<String> method_10558(String key) {
		return entries.get(key) instanceof class_2519 s ? Optional.of(s.value()) : Optional.empty();
	}

	public Optional<class_2487> method_10562(String key) {
		return entries.get(key) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
	}

	public class_2487 method_68568(String key) { return method_10562(key).orElseGet(class_2487::new); }

	public Optional<class_2499> method_10554(String key) {
		return entries.get(key) instanceof class_2499 l ? Optional.of(l) : Optional.empty();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2487 other && other.entries.equals(entries);
	}

	@Override
	public int hashCode() { return entries.hashCode(); }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, class_2520> e : entries.entrySet()) {
			if (b.length() > 1) b.append(',');
			String key = e.getKey();
			b.append(PLAIN_KEY.matcher(key).matches() ? key : class_2520.quote(key)).append(':').append(e.getValue());
		}
		return b.append('}').toString();
	}
}
