// Stand-in for Minecraft's PlayerLikeEntity (class_11890): what players and mannequins share.
package net.minecraft;

public abstract class class_11890 extends class_1309 {
	// The main arm, and the shown skin layers as one bit per class_1664 part.
	protected static final class_2940<class_1306> field_62513 = new class_2940<>("main_arm", class_1306.field_6183);
	protected static final class_2940<Byte> field_62514 = new class_2940<>("player_model_parts", (byte) 0);

	protected class_11890(class_1299<? extends class_11890> type, class_1937 world) {
		super(type, world);
	}

	@Override
	public class_1306 method_6068() {
		return field_6011.method_12789(field_62513);
	}

	// setMainArm
	public void method_74090(class_1306 arm) {
		field_6011.method_12778(field_62513, arm);
	}

	// isModelPartVisible
	public boolean method_74091(class_1664 part) {
		return (field_6011.method_12789(field_62514) & part.method_7430()) == part.method_7430();
	}
}
