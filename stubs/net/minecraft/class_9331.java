// Stand-in for Minecraft's ComponentType (class_9331): the key of one data component, named by its id.
package net.minecraft;

public interface class_9331<T> {
}
