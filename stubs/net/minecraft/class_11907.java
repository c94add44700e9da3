// Stand-in for Minecraft's AbstractInput / InputWithModifiers (class_11907): a key press or a mouse click.
package net.minecraft;

public interface class_11907 {
}
