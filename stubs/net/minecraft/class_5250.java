// Stand-in for Minecraft's MutableText (class_5250): a literal or translatable text with style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public final class class_5250 implements class_2561 {
	private final String literal;
	private final String key;
	private final Object[] args;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = class_2583.field_24360;

	private class_5250(String literal, String key, Object[] args) {
		this.literal = literal;
		this.key = key;
		this.args = args;
	}

	static class_5250 literal(String text) {
		return new class_5250(Objects.requireNonNull(text), null, null);
	}

	static class_5250 translatable(String key, Object[] args) {
		return new class_5250(null, Objects.requireNonNull(key), args.clone());
	}

	// Same content and style as the given text, no siblings.
	static class_5250 of(class_2561 text) {
		class_5250 copy;
		if (text instanceof class_5250 m) {
			copy = new class_5250(m.literal, m.key, m.args == null ? null : m.args.clone());
		} else {
			copy = literal(text.contentString());
		}
		copy.style = text.method_10866();
		return copy;
	}

	@Override
	public String contentString() {
		if (key == null) return literal;
		// A translatable text gives its key, plus its arguments as [a, b], where Minecraft looks
		// the key up in the current language; for example, key k with the arguments 1 and 2 gives
		// k[1, 2].
		if (args.length == 0) return key;
		return key + Arrays.stream(args)
			.map(a -> a instanceof class_2561 t ? t.getString() : String.valueOf(a))
			.collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	@Override
	public List<class_2561> method_10855() {
		return siblings;
	}

	public class_5250 method_10862(class_2583 style) {
		this.style = Objects.requireNonNull(style);
		return this;
	}

	public class_5250 method_10852(class_2561 text) {
		siblings.add(text);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return method_10862(styleUpdater.apply(style));
	}

	public class_5250 method_27696(class_2583 styleOverride) {
		return method_10862(styleOverride.withParent(style));
	}

	// withColor: an RGB color.
	public class_5250 method_54663(int rgb) {
		return method_10862(style.method_27703(class_5251.method_27717(rgb)));
	}

	public class_5250 method_27692(class_124 formatting) {
		return method_10862(style.withFormatting(formatting));
	}

	public class_5250 method_27695(class_124... formattings) {
		class_2583 s = style;
		for (class_124 f : formattings) s = s.withFormatting(f);
		return method_10862(s);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_5250 t && Objects.equals(t.literal, literal) && Objects.equals(t.key, key)
			&& Arrays.equals(t.args, args) && t.style.equals(style) && t.siblings.equals(siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
	}

	@Override
	public String toString() {
		return getString();
	}
}
