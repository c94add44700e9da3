// Stand-in for Minecraft's KeyBinding (class_304): a named action bound to a key, pressed state and queued presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 implements Comparable<class_304> {
	private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();

	private final String translationKey;
	private final class_3675.class_306 defaultKey;
	private final class_11900 category;
	private class_3675.class_306 boundKey;
	private boolean pressed;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		this.translationKey = translationKey;
		this.defaultKey = type.method_1447(code);
		this.boundKey = defaultKey;
		this.category = category;
		synchronized (KEYS_BY_ID) {
			KEYS_BY_ID.put(translationKey, this);
		}
	}

	public class_304(String translationKey, int code, class_11900 category) {
		this(translationKey, class_3675.class_307.field_1668, code, category);
	}

	// isPressed
	public boolean method_1434() {
		return pressed;
	}

	// wasPressed: takes one queued press, if any.
	public boolean method_1436() {
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}

	// setPressed
	public void method_23481(boolean pressed) {
		this.pressed = pressed;
	}

	// isUnbound
	public boolean method_1415() {
		return boundKey.equals(class_3675.field_16237);
	}

	// getBoundKeyLocalizedText
	public class_2561 method_16007() {
		return boundKey.method_27445();
	}

	// getId: the translation key.
	public String method_1431() {
		return translationKey;
	}

	// setBoundKey
	public void method_1422(class_3675.class_306 key) {
		this.boundKey = key;
	}

	// Fabric's KeyBindingHelper.getBoundKeyOf reads this.
	public class_3675.class_306 boundKey() {
		return boundKey;
	}

	// matchesKey: a keyboard binding matches a key press with its key code (or scancode).
	public boolean method_1417(class_11908 input) {
		if (input.comp_4795() == -1) {
			return boundKey.method_1442() == class_3675.class_307.field_1671 && boundKey.method_1444() == input.comp_4796();
		}
		return boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == input.comp_4795();
	}

	// onKeyPressed: every binding on that key counts one more press.
	public static void method_1420(class_3675.class_306 key) {
		for (class_304 k : bindingsOf(key)) k.timesPressed++;
	}

	// setKeyPressed: every binding on that key is held or let go.
	public static void method_1416(class_3675.class_306 key, boolean pressed) {
		for (class_304 k : bindingsOf(key)) k.method_23481(pressed);
	}

	// updatePressedStates: keyboard bindings are set from the keys held right now.
	public static void method_1424() {
		for (class_304 k : all()) {
			if (k.boundKey.method_1442() == class_3675.class_307.field_1668 && !k.method_1415()) {
				k.method_23481(class_3675.isHeld(k.boundKey));
			}
		}
	}

	// unpressAll
	public static void method_1437() {
		for (class_304 k : all()) {
			k.pressed = false;
			k.timesPressed = 0;
		}
	}

	// Host side: a binding by its translation key, null when none.
	public static class_304 byId(String translationKey) {
		synchronized (KEYS_BY_ID) {
			return KEYS_BY_ID.get(translationKey);
		}
	}

	public static List<class_304> all() {
		synchronized (KEYS_BY_ID) {
			return new ArrayList<>(KEYS_BY_ID.values());
		}
	}

	private static List<class_304> bindingsOf(class_3675.class_306 key) {
		List<class_304> out = new ArrayList<>();
		for (class_304 k : all()) if (k.boundKey.equals(key)) out.add(k);
		return out;
	}

	@Override
	public int compareTo(class_304 other) {
		int c = category.compareTo(other.category);
		// Ties inside a category are broken by the raw translation key. Minecraft compares the
		// translated names instead, so the order here can differ from the order on its controls
		// screen.
		return c != 0 ? c : translationKey.compareTo(other.translationKey);
	}

	@Override
	public String toString() {
		return translationKey + " [" + boundKey + "]";
	}

	// Category: the group a binding is listed under on the controls screen.
	public record class_11900(class_2960 id) implements Comparable<class_11900> {
		private static final List<class_11900> CATEGORIES = new ArrayList<>();

		// create: a new category; each id may be used once.
		public static class_11900 method_74698(class_2960 id) {
			synchronized (CATEGORIES) {
				for (class_11900 c : CATEGORIES) {
					if (c.id().equals(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
				}
				class_11900 category = new class_11900(id);
				CATEGORIES.add(category);
				return category;
			}
		}

		@Override
		public int compareTo(class_11900 other) {
			synchronized (CATEGORIES) {
				return Integer.compare(CATEGORIES.indexOf(this), CATEGORIES.indexOf(other));
			}
		}
	}
}
