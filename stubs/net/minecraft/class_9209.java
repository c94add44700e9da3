// Stand-in for Minecraft's MapIdComponent (class_9209): the id of a map's state.
package net.minecraft;

public record class_9209(int comp_2315) {
}
