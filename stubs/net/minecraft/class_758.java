// Stand-in for Minecraft's FogRenderer (class_758): the mod only wraps its fog-buffer write in a mixin.
package net.minecraft;

public class class_758 {
}
