// Stand-in for Minecraft's WoodType (class_4719): a named kind of wood.
package net.minecraft;

public record class_4719(String comp_1299) {
	// OAK, CHERRY
	public static final class_4719 field_21676 = new class_4719("oak");
	public static final class_4719 field_42837 = new class_4719("cherry");
}
