// Stand-in for Minecraft's Style (class_2583): color and bold/italic/underline/strike/obfuscated, each unset (null) or set.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

	/**
	 * Only color and the five format flags are held, while Minecraft's Style also carries click
	 * and hover events, insertion text and font, which this stub lacks.
	 */
	private final class_5251 color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final Boolean obfuscated;

	private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
	}

	public boolean method_10984() { return bold == Boolean.TRUE; }

	public class_2583 method_27703(class_5251 color) {
		return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public class_2583 method_10977(class_124 color) {
		return method_27703(color != null ? class_5251.method_27718(color) : null);
	}

	public class_2583 method_10982(Boolean bold) {
		return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public class_2583 method_10978(Boolean italic) {
		return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	// Applies one Formatting: a color replaces the color, a modifier turns its flag on, RESET clears all.
	class_2583 withFormatting(class_124 f) {
		return switch (f) {
			case field_1070 -> field_24360;
			case field_1067 -> method_10982(true);
			case field_1056 -> method_10978(true);
			case field_1073 -> new class_2583(color, bold, italic, true, strikethrough, obfuscated);
			case field_1055 -> new class_2583(color, bold, italic, underlined, true, obfuscated);
			case field_1051 -> new class_2583(color, bold, italic, underlined, strikethrough, true);
			default -> method_10977(f);
		};
	}

	// This style with every unset part taken from the parent.
	class_2583 withParent(class_2583 parent) {
		return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
			italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
			strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2583 s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
			&& Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
			&& Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
			+ ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
	}
}
