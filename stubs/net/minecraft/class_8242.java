// Stand-in for Minecraft's SignText (class_8242): only the members this mod calls.
package net.minecraft;

import java.util.Arrays;

// The four lines of one side of a sign, raw and filtered; each change makes a new one.
public final class class_8242 {
	private final class_2561[] messages;
	private final class_2561[] filteredMessages;
	/**
	 * No dye colour is kept, unlike Minecraft's SignText, which also holds one and defaults to
	 * black.
	 */
	private final boolean glowing;

	public class_8242() {
		this(blank(), blank(), false);
	}

	private class_8242(class_2561[] messages, class_2561[] filteredMessages, boolean glowing) {
		this.messages = messages;
		this.filteredMessages = filteredMessages;
		this.glowing = glowing;
	}

	private static class_2561[] blank() {
		class_2561[] lines = new class_2561[4];
		Arrays.fill(lines, class_2561.method_43470(""));
		return lines;
	}

	public class_8242 method_49857(int line, class_2561 text) {
		return method_49858(line, text, text);
	}

	public class_8242 method_49858(int line, class_2561 text, class_2561 filtered) {
		class_2561[] m = Arrays.copyOf(messages, 4);
		class_2561[] f = Arrays.copyOf(filteredMessages, 4);
		m[line] = text;
		f[line] = filtered;
		// Glowing is carried over unchanged, and nothing here can switch it on, unlike Minecraft's
		// withGlowing.
		return new class_8242(m, f, glowing);
	}

	public boolean method_49856() {
		return glowing;
	}

	public class_2561 method_49859(int line, boolean filtered) {
		return (filtered ? filteredMessages : messages)[line];
	}

	public class_2561[] method_49877(boolean filtered) {
		return Arrays.copyOf(filtered ? filteredMessages : messages, 4);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_8242 t && Arrays.equals(messages, t.messages) && Arrays.equals(filteredMessages, t.filteredMessages)
				&& glowing == t.glowing;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(messages) + Arrays.hashCode(filteredMessages)) + Boolean.hashCode(glowing);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SignText[");
		for (int i = 0; i < 4; i++) sb.append(i == 0 ? "" : " | ").append(messages[i].getString());
		return sb.append("]").toString();
	}
}
