// Stand-in for Minecraft's TextRenderer (class_327): glyph widths from a small table, measuring, trimming and wrapping.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
	public enum class_6415 {
		field_33993,
		field_33994,
		field_33995
	}

	// Advance of one glyph in GUI pixels: most are 6 (5 + 1 spacing), a few narrow or wide ones differ.
	public static int advance(int codePoint, boolean bold) {
		// Any code point not listed, including every non-Latin glyph, gets 6 here; the real
		// renderer asks the loaded fonts for each glyph.
		int w = switch (codePoint) {
			case ' ', 'I', 't', '(', ')', '[', ']', '{', '}', '*', '"' -> 4;
			case '!', '\'', ',', '.', ':', ';', '|', 'i' -> 2;
			case 'l', '`' -> 3;
			case 'f', 'k', '<', '>' -> 5;
			case '@', '~' -> 7;
			case '\n' -> 0;
			default -> 6;
		};
		return bold && w > 0 ? w + 1 : w;
	}

	// getWidth(String): § codes take no room; §l makes bold, §r resets.
	public int method_1727(String text) {
		int w = 0;
		boolean bold = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '§' && i + 1 < text.length()) {
				char code = Character.toLowerCase(text.charAt(++i));
				if (code == 'l') bold = true;
				else if (code == 'r' || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) bold = false;
				continue;
			}
			if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
				w += advance(text.codePointAt(i), bold);
				i++;
				continue;
			}
			w += advance(c, bold);
		}
		return w;
	}

	// getWidth(StringVisitable)
	public int method_27525(class_2561 text) {
		return method_30880(class_5481.of(text));
	}

	// getWidth(OrderedText)
	public int method_30880(class_5481 text) {
		int[] w = {0};
		text.accept((index, style, cp) -> {
			w[0] += advance(cp, style.method_10984());
			return true;
		});
		return w[0];
	}

	// trimToWidth: the longest start of the string no wider than maxWidth.
	public String method_27523(String text, int maxWidth) {
		int w = 0;
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			// Every code point counts at normal weight here, § codes included; the real trim skips
			// formatting codes and widens bold glyphs.
			w += advance(cp, false);
			if (w > maxWidth) break;
			i += Character.charCount(cp);
		}
		return text.substring(0, i);
	}

	// wrapLines: breaks at newlines, and at the last space before a line grows wider than width
	// (or inside a word longer than a line). The space at a break is dropped.
	public List<class_5481> method_1728(class_2561 text, int width) {
		List<Integer> cps = new ArrayList<>();
		List<class_2583> styles = new ArrayList<>();
		class_5481.of(text).accept((index, style, cp) -> {
			cps.add(cp);
			styles.add(style);
			return true;
		});
		List<class_5481> lines = new ArrayList<>();
		int start = 0;
		int n = cps.size();
		while (start <= n) {
			int end = start;
			int w = 0;
			int space = -1;
			int next = -1;
			while (end < n && cps.get(end) != '\n') {
				int cp = cps.get(end);
				w += advance(cp, styles.get(end).method_10984());
				if (w > width && end > start) {
					if (cp == ' ') {
						next = end + 1;
					} else if (space > start) {
						next = space + 1;
						end = space;
					} else {
						next = end;
					}
					break;
				}
				if (cp == ' ') space = end;
				end++;
			}
			lines.add(slice(cps, styles, start, end));
			if (next >= 0) {
				start = next;
			} else if (end < n) {
				start = end + 1;
			} else {
				break;
			}
		}
		return lines;
	}

	private static class_5481 slice(List<Integer> cps, List<class_2583> styles, int from, int to) {
		List<Integer> c = List.copyOf(cps.subList(from, to));
		List<class_2583> s = List.copyOf(styles.subList(from, to));
		return visitor -> {
			for (int i = 0; i < c.size(); i++) {
				if (!visitor.accept(i, s.get(i), c.get(i))) return false;
			}
			return true;
		};
	}
}
