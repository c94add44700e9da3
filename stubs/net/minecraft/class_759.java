// Stand-in for Minecraft's HeldItemRenderer (class_759): the mod only hooks its first-person hand draws in mixins.
package net.minecraft;

public class class_759 {
}
