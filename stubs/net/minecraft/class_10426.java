// Stand-in for Minecraft's ArmedEntityRenderState (class_10426): the main arm and what each hand holds.
package net.minecraft;

public class class_10426 extends class_10042 {
	public class_1306 field_55303 = class_1306.field_6183;
	public final class_10444 field_55305 = new class_10444();
	public final class_10444 field_55307 = new class_10444();

	// getMainHandItemState
	public class_10444 method_65578() {
		return field_55303 == class_1306.field_6183 ? field_55305 : field_55307;
	}

	// updateRenderState: the main arm and the item in each hand.
	public static void method_65577(class_1309 entity, class_10426 state, class_10442 items, float tickDelta) {
		state.field_55303 = entity.method_6068();
		boolean rightMain = state.field_55303 == class_1306.field_6183;
		class_1799 right = rightMain ? entity.method_6047() : entity.method_6079();
		class_1799 left = rightMain ? entity.method_6079() : entity.method_6047();
		// Both hands get the same display context here, while Minecraft gives each hand its own
		// third-person right-hand or left-hand context.
		items.method_65598(state.field_55305, right, class_811.field_4315, entity.method_73183(), entity, entity.method_5628());
		items.method_65598(state.field_55307, left, class_811.field_4315, entity.method_73183(), entity, entity.method_5628());
	}
}
