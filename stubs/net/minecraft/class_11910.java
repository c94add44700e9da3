// Stand-in for Minecraft's MouseInput (class_11910): which mouse button, with modifier bits.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
