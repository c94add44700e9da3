// Stand-in for Minecraft's DrawContext (class_332): records what is drawn (texts with position and colour; fills, textures, items counted).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
	public enum Kind { TEXT, FILL, GRADIENT, TEXTURE, SPRITE, ITEM, HEAD, ENTITY, NOTE }

	// One drawing call: where it landed on the screen (after the matrices), its size, colour and what it drew.
	public record Drawn(Kind kind, String what, float x, float y, float w, float h, int color, float scale) {
		public String line() {
			String at = num(x) + "," + num(y);
			return switch (kind) {
				case TEXT -> "text \"" + what + "\" at " + at + String.format(" color #%08X", color)
						+ (scale != 1f ? " scale " + num(scale) : "");
				case NOTE -> "note " + what;
				default -> kind.name().toLowerCase() + (what.isEmpty() ? "" : " " + what) + " at " + at
						+ " size " + num(w) + "x" + num(h) + String.format(" color #%08X", color);
			};
		}

		private static String num(float f) {
			return f == Math.rint(f) ? String.valueOf((int) f) : String.format(java.util.Locale.ROOT, "%.1f", f);
		}
	}

	private final int width;
	private final int height;
	private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
	private final List<Drawn> drawn = new ArrayList<>();
	private int layers;
	private int hidden;

	// For the host: a context for a GUI of this scaled size.
	public class_332(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int method_51421() {
		return width;
	}

	public int method_51443() {
		return height;
	}

	public Matrix3x2fStack method_51448() {
		return matrices;
	}

	// createNewRootLayer: later drawing goes above everything before it.
	public void method_71048() {
		layers++;
	}

	// fill
	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		area(Kind.FILL, "", x1, y1, x2, y2, color);
	}

	// fillGradient: colorStart at the top, colorEnd at the bottom.
	public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
		area(Kind.GRADIENT, String.format("to #%08X", colorEnd), x1, y1, x2, y2, colorStart);
	}

	public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
		// The shadow flag is ignored and only the plain string is kept, so styles inside the text
		// are lost; the real context draws the styled glyphs and their shadow.
		text(text.getString(), x, y, color);
	}

	public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
		text(class_5481.plain(text), x, y, color);
	}

	public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
		if (text != null) text(text, x, y, color);
	}

	// drawTexture(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color)
	public void method_25293(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
			int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
		// The u, v, region and texture-size arguments are ignored; only the texture id and the box
		// on screen are recorded, where the real context draws that region of the texture.
		area(Kind.TEXTURE, texture.toString(), x, y, x + width, y + height, color);
	}

	// drawTexture(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, color)
	public void method_25291(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
			int width, int height, int textureWidth, int textureHeight, int color) {
		area(Kind.TEXTURE, texture.toString(), x, y, x + width, y + height, color);
	}

	// drawGuiTexture(pipeline, sprite, x, y, width, height, color)
	public void method_52707(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height,
			int color) {
		area(Kind.SPRITE, sprite.toString(), x, y, x + width, y + height, color);
	}

	// drawItem(stack, x, y)
	public void method_51427(class_1799 stack, int x, int y) {
		item(stack, x, y);
	}

	// drawItem(entity, stack, x, y, seed)
	public void method_51423(class_1309 entity, class_1799 stack, int x, int y, int seed) {
		item(stack, x, y);
	}

	// drawStackOverlay: the count in the slot's lower right corner when it is not 1.
	public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
		// Only the count is recorded; the real overlay also draws the durability bar and the
		// cooldown shade.
		if (stack.method_7960() || stack.method_7947() == 1) return;
		String count = String.valueOf(stack.method_7947());
		text(count, x + 19 - 2 - renderer.method_1727(count), y + 6 + 3, 0xFFFFFFFF);
	}

	// For stand-ins and the host: a plain mark in the record (a vanilla HUD part, a screen's vanilla background).
	public void note(String what) {
		drawn.add(new Drawn(Kind.NOTE, what, 0, 0, 0, 0, 0, 1f));
	}

	// For stand-ins in this package (player heads, entities in a box).
	void record(Kind kind, String what, int x1, int y1, int x2, int y2, int color) {
		area(kind, what, x1, y1, x2, y2, color);
	}

	public int count(Kind kind) {
		return (int) drawn.stream().filter(d -> d.kind == kind).count();
	}

	// For the host: one line per text, then counts of the rest (with texture, sprite and item ids) and the notes.
	public String print() {
		StringJoiner out = new StringJoiner("\n");
		for (Drawn d : drawn) {
			if (d.kind == Kind.TEXT) out.add(d.line());
		}
		StringJoiner counts = new StringJoiner(", ", "drawn: ", "");
		for (Kind k : Kind.values()) {
			if (k != Kind.TEXT && k != Kind.NOTE && count(k) > 0) counts.add(count(k) + " " + k.name().toLowerCase());
		}
		if (layers > 0) counts.add(layers + " layer");
		if (hidden > 0) counts.add(hidden + " invisible or clipped");
		out.add(counts.length() > "drawn: ".length() ? counts.toString() : "drawn: no shapes");
		for (Kind k : new Kind[] {Kind.TEXTURE, Kind.SPRITE, Kind.ITEM, Kind.HEAD, Kind.ENTITY}) {
			Map<String, Integer> ids = new LinkedHashMap<>();
			for (Drawn d : drawn) {
				if (d.kind == k) ids.merge(d.what, 1, Integer::sum);
			}
			if (ids.isEmpty()) continue;
			StringJoiner line = new StringJoiner(", ", k.name().toLowerCase() + ": ", "");
			ids.forEach((id, n) -> line.add(n == 1 ? id : id + " x" + n));
			out.add(line.toString());
		}
		StringJoiner notes = new StringJoiner(", ", "notes: ", "");
		for (Drawn d : drawn) {
			if (d.kind == Kind.NOTE) notes.add(d.what);
		}
		if (notes.length() > "notes: ".length()) out.add(notes.toString());
		return out.toString();
	}

	private void text(String s, int x, int y, int color) {
		if (s.isEmpty()) return;
		Vector2f p = matrices.transformPosition(x, y, new Vector2f());
		// Text with no alpha is not drawn.
		if (class_9848.method_61320(color) == 0) {
			hidden++;
			return;
		}
		float scale = (float) Math.sqrt(matrices.m00 * matrices.m00 + matrices.m01 * matrices.m01);
		drawn.add(new Drawn(Kind.TEXT, s, p.x, p.y, 0, 0, color, scale));
	}

	private void item(class_1799 stack, int x, int y) {
		if (stack.method_7960()) return;
		String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
		area(Kind.ITEM, stack.method_7947() == 1 ? id : id + " " + stack.method_7947(), x, y, x + 16, y + 16, 0xFFFFFFFF);
	}

	private void area(Kind kind, String what, int x1, int y1, int x2, int y2, int color) {
		Vector2f a = matrices.transformPosition(Math.min(x1, x2), Math.min(y1, y2), new Vector2f());
		Vector2f b = matrices.transformPosition(Math.max(x1, x2), Math.max(y1, y2), new Vector2f());
		float scale = (float) Math.sqrt(matrices.m00 * matrices.m00 + matrices.m01 * matrices.m01);
		drawn.add(new Drawn(kind, what, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y), color, scale));
	}
}
