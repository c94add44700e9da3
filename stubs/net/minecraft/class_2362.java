// Stand-in for Minecraft's FlowerPotBlock (class_2362): only the members this mod calls.
package net.minecraft;

public class class_2362 extends class_2248 {
	/**
	 * The content block is ignored in this stub; the game's FlowerPotBlock keeps it as the plant
	 * shown in the pot.
	 */
	public class_2362(class_2248 content, class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return method_9541(5, 0, 5, 11, 6, 11);
	}
}
