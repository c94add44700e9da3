// Stand-in for Minecraft's InputUtil (class_3675): keys by GLFW code and name, and which keys are held down.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
	// GLFW key codes and their names (key.keyboard.<name>), with the English text the game shows for each.
	private static final Map<Integer, String[]> KEYBOARD = new HashMap<>();
	private static final Map<Integer, String[]> MOUSE = new HashMap<>();
	private static final Map<String, class_306> BY_TRANSLATION_KEY = new ConcurrentHashMap<>();
	// The keys and buttons the host holds down (the "physical" keyboard and mouse).
	private static final Set<class_306> HELD = ConcurrentHashMap.newKeySet();

	static {
		for (char c = 'a'; c <= 'z'; c++) keyboard(c - 'a' + 65, String.valueOf(c), String.valueOf(Character.toUpperCase(c)));
		for (char c = '0'; c <= '9'; c++) keyboard(c, String.valueOf(c), String.valueOf(c));
		keyboard(32, "space", "Space");
		keyboard(39, "apostrophe", "'");
		keyboard(44, "comma", ",");
		keyboard(45, "minus", "-");
		keyboard(46, "period", ".");
		keyboard(47, "slash", "/");
		keyboard(59, "semicolon", ";");
		keyboard(61, "equal", "=");
		keyboard(91, "left.bracket", "[");
		keyboard(92, "backslash", "\\");
		keyboard(93, "right.bracket", "]");
		keyboard(96, "grave.accent", "`");
		keyboard(256, "escape", "Escape");
		keyboard(257, "enter", "Enter");
		keyboard(258, "tab", "Tab");
		keyboard(259, "backspace", "Backspace");
		keyboard(260, "insert", "Insert");
		keyboard(261, "delete", "Delete");
		keyboard(262, "right", "Right Arrow");
		keyboard(263, "left", "Left Arrow");
		keyboard(264, "down", "Down Arrow");
		keyboard(265, "up", "Up Arrow");
		keyboard(266, "page.up", "Page Up");
		keyboard(267, "page.down", "Page Down");
		keyboard(268, "home", "Home");
		keyboard(269, "end", "End");
		keyboard(280, "caps.lock", "Caps Lock");
		for (int i = 1; i <= 12; i++) keyboard(289 + i, "f" + i, "F" + i);
		keyboard(340, "left.shift", "Left Shift");
		keyboard(341, "left.control", "Left Control");
		keyboard(342, "left.alt", "Left Alt");
		keyboard(343, "left.win", "Left Win");
		keyboard(344, "right.shift", "Right Shift");
		keyboard(345, "right.control", "Right Control");
		keyboard(346, "right.alt", "Right Alt");
		keyboard(347, "right.win", "Right Win");
		MOUSE.put(0, new String[] {"left", "Left Button"});
		MOUSE.put(1, new String[] {"right", "Right Button"});
		MOUSE.put(2, new String[] {"middle", "Middle Button"});
		for (int i = 3; i < 8; i++) MOUSE.put(i, new String[] {String.valueOf(i + 1), "Button " + (i + 1)});
	}

	public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

	private class_3675() {
	}

	private static void keyboard(int code, String name, String text) {
		KEYBOARD.put(code, new String[] {name, text});
	}

	// fromTranslationKey: key.keyboard.<name> or key.mouse.<name>; unknown names are the unknown key.
	public static class_306 method_15981(String translationKey) {
		class_306 known = BY_TRANSLATION_KEY.get(translationKey);
		if (known != null) return known;
		for (class_307 type : class_307.values()) {
			Map<Integer, String[]> table = type == class_307.field_1672 ? MOUSE : type == class_307.field_1668 ? KEYBOARD : Map.of();
			String prefix = type == class_307.field_1672 ? "key.mouse." : "key.keyboard.";
			for (Map.Entry<Integer, String[]> e : table.entrySet()) {
				if ((prefix + e.getValue()[0]).equals(translationKey)) return type.method_1447(e.getKey());
			}
		}
		return field_16237;
	}

	// Host side: the host holds a key down or lets it go.
	public static void setHeld(class_306 key, boolean down) {
		// The game's class keeps no held-key store and asks GLFW about a window instead; here key
		// state lives only in HELD, as the host sets it.
		if (down) HELD.add(key);
		else HELD.remove(key);
	}

	public static boolean isHeld(class_306 key) {
		return HELD.contains(key);
	}

	// Key: a type and a code; its translation key names it, its text is what the controls screen shows.
	public static final class class_306 {
		private final class_307 type;
		private final int code;
		private final String translationKey;
		/**
		 * The text is fixed English from the tables above; in the game it follows the chosen
		 * language and, for printable keyboard keys, the layout as GLFW names them.
		 */
		private final class_2561 text;

		private class_306(class_307 type, int code) {
			this.type = type;
			this.code = code;
			String[] name = type == class_307.field_1672 ? MOUSE.get(code) : type == class_307.field_1668 ? KEYBOARD.get(code) : null;
			if (code == -1) {
				this.translationKey = "key.keyboard.unknown";
				this.text = class_2561.method_43470("Not Bound");
			} else if (name == null) {
				this.translationKey = type.prefix + "." + code;
				this.text = class_2561.method_43470((type == class_307.field_1672 ? "Button " : "Key ") + code);
			} else {
				this.translationKey = type.prefix + "." + name[0];
				this.text = class_2561.method_43470(name[1]);
			}
		}

		// getCategory: the type of the key.
		public class_307 method_1442() {
			return type;
		}

		public int method_1444() {
			return code;
		}

		public String method_1441() {
			return translationKey;
		}

		// getLocalizedText
		public class_2561 method_27445() {
			return text;
		}

		@Override
		public String toString() {
			return translationKey;
		}
	}

	// Type: keyboard key code (KEYSYM), scancode or mouse button.
	public enum class_307 {
		field_1668("key.keyboard"),
		field_1671("scancode"),
		field_1672("key.mouse");

		private final String prefix;
		private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

		class_307(String prefix) {
			this.prefix = prefix;
		}

		// createFromCode: one Key object per type and code.
		public class_306 method_1447(int code) {
			class_306 key = keys.get(code);
			if (key != null) return key;
			key = new class_306(this, code);
			class_306 raced = keys.putIfAbsent(code, key);
			if (raced != null) return raced;
			BY_TRANSLATION_KEY.putIfAbsent(key.method_1441(), key);
			return key;
		}
	}

	// Host side: a key by the name a console line gives: a translation key, a name after key.keyboard. or
	// key.mouse., mouse.<name>, or shift, ctrl, alt, esc (the left ones); null when nothing is called so.
	public static class_306 byName(String name) {
		String n = switch (name.toLowerCase(Locale.ROOT)) {
			case "shift" -> "left.shift";
			case "ctrl", "control" -> "left.control";
			case "alt" -> "left.alt";
			case "esc" -> "escape";
			case "return" -> "enter";
			default -> name.toLowerCase(Locale.ROOT);
		};
		if (n.startsWith("key.")) {
			class_306 key = method_15981(n);
			return key == field_16237 ? null : key;
		}
		if (n.startsWith("mouse.")) {
			class_306 key = method_15981("key." + n);
			return key == field_16237 ? null : key;
		}
		class_306 key = method_15981("key.keyboard." + n);
		return key == field_16237 ? null : key;
	}
}
