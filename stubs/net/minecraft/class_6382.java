// Stand-in for Minecraft's NarrationMessageBuilder (class_6382): the parts a screen reader would speak.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_6382 {
	private final List<String> parts = new ArrayList<>();

	public void put(String part, class_2561 text) {
		parts.add(part + ": " + text.getString());
	}
}
