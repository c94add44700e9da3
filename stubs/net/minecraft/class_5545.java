// Stand-in for Minecraft's CandleCakeBlock (class_5545): only the members this mod calls.
package net.minecraft;

public class class_5545 extends class_2248 {
	/**
	 * The candle is ignored here; Minecraft records which candle cake each candle makes.
	 */
	public class_5545(class_2248 candle, class_4970.class_2251 settings) {
		super(settings);
	}
}
