// Stand-in for Minecraft's RecipeBookWidget (class_507): the recipe book beside a crafting screen, open or shut.
package net.minecraft;

public class class_507<T extends class_1703> {
	private boolean open;

	/**
	 * The handler is ignored here; Minecraft keeps it to list the screen's recipes.
	 */
	public class_507(T handler) {
	}

	// toggleOpen
	public void method_2591() {
		open = !open;
	}

	// findLeftEdge: the container moves right while the book is open on a wide enough screen.
	public int method_2595(int width, int backgroundWidth) {
		return open && width >= 379 ? 177 + (width - backgroundWidth - 200) / 2 : (width - backgroundWidth) / 2;
	}

	public void render(class_332 context, int x, int y) {
		if (open) context.method_25291(class_10799.field_56883, class_2960.method_60656("textures/gui/recipe_book.png"),
				x - 147 - 2, y, 1f, 1f, 147, 166, 256, 256, -1);
	}
}
