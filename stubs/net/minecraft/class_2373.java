// Stand-in for Minecraft's TranslucentBlock (class_2373): only the members this mod calls.
package net.minecraft;

// A see-through full block (glass, ice...).
public class class_2373 extends class_2248 {
	public class_2373(class_4970.class_2251 settings) {
		super(settings);
	}
}
