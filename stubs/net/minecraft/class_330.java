// Stand-in for Minecraft's MapRenderer (class_330): the mod only names it as a mixin target (method_1773, draw).
package net.minecraft;

/**
 * An empty class here; the real map renderer draws maps.
 */
public class class_330 {
}
