// Stand-in for Minecraft's WorldAccess (class_1936): a level as block-changing code sees it.
package net.minecraft;

public interface class_1936 extends class_1922 {
}
