// Stand-in for Minecraft's Selectable (class_6379): an element that can be selected and narrated.
package net.minecraft;

public interface class_6379 {
}
