// Stand-in for Minecraft's CommandRegistryAccess (class_7157): handed to command registration; the mod does not read it.
package net.minecraft;

public interface class_7157 {
}
