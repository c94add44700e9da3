// Stand-in for Minecraft's RecipeBookScreen (class_10260): a container screen with a recipe book and its toggle button.
package net.minecraft;

public abstract class class_10260<T extends class_1703> extends class_465<T> {
	private final class_507<T> recipeBook;

	public class_10260(T handler, class_507<T> recipeBook, class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
		this.recipeBook = recipeBook;
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		field_2776 = recipeBook.method_2595(field_22789, field_2792);
		// The toggle button sits at a fixed offset from the left edge here; in Minecraft, each
		// screen supplies its own button position.
		method_37063(new class_344(field_2776 + 104, field_22790 / 2 - 22, 20, 18,
				new class_8666(class_2960.method_60656("recipe_book/button"), class_2960.method_60656("recipe_book/button"),
						class_2960.method_60656("recipe_book/button_highlighted"), class_2960.method_60656("recipe_book/button_highlighted")),
				button -> {
					recipeBook.method_2591();
					field_2776 = recipeBook.method_2595(field_22789, field_2792);
					button.method_48229(field_2776 + 104, field_22790 / 2 - 22);
				}, class_2561.method_43471("gui.recipebook.toggleRecipes")));
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		super.method_25420(context, mouseX, mouseY, deltaTicks);
		recipeBook.render(context, field_2776, field_2800);
	}
}
