// Stand-in for Minecraft's MobNavigation (class_1409): navigation for mobs that walk, through open doors.
package net.minecraft;

public class class_1409 extends class_1408 {
	public class_1409(class_1308 mob, class_1937 world) {
		super(mob, world);
	}

	@Override
	protected class_13 method_6336(int range) {
		field_6678 = new class_14();
		field_6678.method_15(true);
		return new class_13(field_6678, range);
	}
}
