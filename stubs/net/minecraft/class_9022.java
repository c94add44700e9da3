// Stand-in for Minecraft's NumberFormat (class_9022): how an objective's numbers are shown; nothing here formats them.
package net.minecraft;

public interface class_9022 {
}
