// Stand-in for Minecraft's DecoratedPotBlock (class_8168): only the members this mod calls.
package net.minecraft;

public class class_8168 extends class_2248 {
	/**
	 * There is only a constructor, with none of the pot's behaviour.
	 */
	public class_8168(class_4970.class_2251 settings) {
		super(settings);
	}
}
