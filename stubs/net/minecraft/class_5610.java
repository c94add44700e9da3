// Stand-in for Minecraft's ModelPartData (class_5610): a part being described, with its boxes, transform and children.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_5610 {
	private final List<class_5606.Box> boxes;
	private final class_5603 transform;
	private final Map<String, class_5610> children = new LinkedHashMap<>();

	class_5610(List<class_5606.Box> boxes, class_5603 transform) {
		this.boxes = List.copyOf(boxes);
		this.transform = transform;
	}

	// addChild: a later child of the same name replaces the earlier one.
	public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
		class_5610 child = new class_5610(builder.boxes(), transform);
		// A replaced child's own children are dropped here, where Minecraft carries them over to
		// the new child of that name.
		children.put(name, child);
		return child;
	}

	// createPart: bakes this part and its children for a texture of this size.
	public class_630 method_32112(int textureWidth, int textureHeight) {
		Map<String, class_630> parts = new LinkedHashMap<>();
		children.forEach((name, data) -> parts.put(name, data.method_32112(textureWidth, textureHeight)));
		class_630 part = new class_630(boxes.stream().map(b -> b.bake(textureWidth, textureHeight)).toList(), parts);
		part.method_41918(transform);
		part.method_41923();
		return part;
	}
}
