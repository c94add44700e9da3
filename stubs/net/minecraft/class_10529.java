// Stand-in for Minecraft's AbstractSignBlockEntityRenderer (class_10529): the mod only hooks its sign draw in a mixin.
package net.minecraft;

public abstract class class_10529 {
}
