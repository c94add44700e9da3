// Stand-in for Minecraft's Input (class_744): the movement keys a player's client holds and the move they give.
package net.minecraft;

public class class_744 {
	public class_10185 field_54155 = class_10185.field_54098;
	protected class_241 field_55868 = class_241.field_1340;

	// tick: a plain input changes nothing by itself.
	public void method_3129() {
	}
}
