// Stand-in for Minecraft's Screen (class_437): a sized GUI with child widgets; renders its background and drawables, dispatches keys and clicks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 {
	protected final class_2561 field_22785;
	private final List<class_364> children = new ArrayList<>();
	private final List<class_4068> drawables = new ArrayList<>();
	protected class_310 field_22787;
	protected class_327 field_22793;
	public int field_22789;
	public int field_22790;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	// init(client, width, height): what setScreen and a resize call.
	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		method_37067();
		method_25395(null);
		method_25426();
	}

	// init: screens add their widgets here.
	protected void method_25426() {
	}

	public void method_25393() {
	}

	public void method_25432() {
	}

	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		drawables.add(child);
		children.add(child);
		return child;
	}

	protected void method_37067() {
		drawables.clear();
		children.clear();
	}

	@Override
	public List<? extends class_364> method_25396() {
		return children;
	}

	// render: the background, then every drawable in the order added.
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		method_25420(context, mouseX, mouseY, deltaTicks);
		context.method_71048();
		for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, deltaTicks);
	}

	// renderBackground: vanilla blurs and darkens the world behind; here a plain note.
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		context.note("screen background");
	}

	public boolean method_25421() {
		return true;
	}

	public boolean method_25422() {
		return true;
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	// keyPressed: Escape closes, then the focused child gets the key, then Tab moves the focus.
	@Override
	public boolean method_25404(class_11908 input) {
		if (input.comp_4795() == 256 && method_25422()) {
			method_25419();
			return true;
		}
		if (super.method_25404(input)) return true;
		// Only Tab moves the focus here, cycling through active, visible widgets in the order they
		// were added. Minecraft also moves the focus with the arrow keys, by where widgets sit on
		// screen.
		if (input.comp_4795() == 258) {
			List<class_339> focusable = new ArrayList<>();
			for (class_364 child : children) {
				if (child instanceof class_339 w && w.field_22763 && w.field_22764) focusable.add(w);
			}
			if (focusable.isEmpty()) return false;
			int i = focusable.indexOf(method_25399());
			boolean back = (input.comp_4797() & 1) != 0;
			int next = i < 0 ? (back ? focusable.size() - 1 : 0) : Math.floorMod(i + (back ? -1 : 1), focusable.size());
			method_25395(focusable.get(next));
			return true;
		}
		return false;
	}
}
