// Stand-in for Minecraft's RaiderEntity (class_3763): a patrol member that may join raids.
package net.minecraft;

public abstract class class_3763 extends class_3732 {
	private boolean ableToJoinRaid = true;

	protected class_3763(class_1299<? extends class_3763> type, class_1937 world) {
		super(type, world);
	}

	public void method_16480(boolean ableToJoinRaid) {
		this.ableToJoinRaid = ableToJoinRaid;
	}
}
