// Stand-in for Minecraft's SwimGoal (class_1347): a mob in water or lava keeps jumping to stay afloat.
package net.minecraft;

import java.util.EnumSet;

public class class_1347 extends class_1352 {
	private final class_1308 mob;

	public class_1347(class_1308 mob) {
		this.mob = mob;
		method_6265(EnumSet.of(class_4134.field_18407));
		mob.method_5942().method_6354(true);
	}

	@Override
	public boolean method_6264() {
		return mob.method_52535();
	}

	@Override
	public boolean method_38846() {
		return true;
	}

	@Override
	public void method_6268() {
		if (mob.method_59922().method_43057() < 0.8F) mob.method_5993().method_6233();
	}
}
