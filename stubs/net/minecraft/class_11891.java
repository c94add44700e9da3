// Stand-in for Minecraft's MannequinEntity (class_11891): a player-shaped figure that does not move on its own.
package net.minecraft;

public class class_11891 extends class_11890 {
	public class_11891(class_1299<? extends class_11891> type, class_1937 world) {
		super(type, world);
	}
}
