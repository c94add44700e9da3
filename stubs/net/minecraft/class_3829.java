// Stand-in for Minecraft's Clearable (class_3829): something whose contents can be emptied.
package net.minecraft;

public interface class_3829 {
	void method_5448();
}
