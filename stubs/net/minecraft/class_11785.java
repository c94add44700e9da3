// Stand-in for Minecraft's RenderCommandQueue (class_11785): where texts, model parts and items are submitted for drawing.
package net.minecraft;

public interface class_11785 {
	// submitText
	void method_73478(class_4587 matrices, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layerType,
			int light, int color, int backgroundColor, int outlineColor);

	// Stand-in plumbing (not a mapped name): a model part and its children, drawn with a layer.
	void submitModelPart(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay);

	// Stand-in plumbing (not a mapped name): an item model.
	void submitItem(class_4587 matrices, class_1799 stack, class_811 context, int light, int overlay);
}
