// Stand-in for Minecraft's OrderedText (class_5481): styled code points handed to a visitor in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

@FunctionalInterface
public interface class_5481 {
	boolean accept(class_5224 visitor);

	// A text's content and siblings, each with its style over its parent's (what Text.asOrderedText gives).
	static class_5481 of(class_2561 text) {
		List<int[]> points = new ArrayList<>();
		List<class_2583> styles = new ArrayList<>();
		collect(text, class_2583.field_24360, points, styles);
		return visitor -> {
			for (int i = 0; i < points.size(); i++) {
				if (!visitor.accept(i, styles.get(i), points.get(i)[0])) return false;
			}
			return true;
		};
	}

	private static void collect(class_2561 text, class_2583 parent, List<int[]> points, List<class_2583> styles) {
		class_2583 style = text.method_10866().withParent(parent);
		text.contentString().codePoints().forEach(cp -> {
			points.add(new int[] {cp});
			styles.add(style);
		});
		for (class_2561 sibling : text.method_10855()) collect(sibling, style, points, styles);
	}

	// The plain characters, for the stand-in's records.
	static String plain(class_5481 text) {
		StringBuilder b = new StringBuilder();
		text.accept((index, style, cp) -> {
			b.appendCodePoint(cp);
			return true;
		});
		return b.toString();
	}
}
