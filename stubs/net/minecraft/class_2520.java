// Stand-in for Minecraft's NbtElement (class_2520): one NBT value; toString writes it as SNBT.
package net.minecraft;

public interface class_2520 {
	class_2520 method_10707();

	// SNBT for a string value: double quotes unless the text holds them and no single quote.
	static String quote(String s) {
		char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
		StringBuilder b = new StringBuilder().append(q);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\' -> b.append("\\\\");
				case '\n' -> b.append("\\n");
				case '\t' -> b.append("\\t");
				case '\r' -> b.append("\\r");
				default -> {
					if (c == q) b.append('\\');
					b.append(c);
				}
			}
		}
		return b.append(q).toString();
	}
}
