// Stand-in for Minecraft's CharacterVisitor (class_5224): takes one styled code point of a text.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
	boolean accept(int index, class_2583 style, int codePoint);
}
