// Stand-in for Minecraft's ArmorStandEntity (class_1531): a stand that holds equipment.
package net.minecraft;

public class class_1531 extends class_1309 {
	public class_1531(class_1299<? extends class_1531> type, class_1937 world) {
		super(type, world);
	}

	// A stand holds with its right arm.
	@Override
	public class_1306 method_6068() {
		return class_1306.field_6183;
	}
}
