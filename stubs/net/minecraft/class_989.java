// Stand-in for Minecraft's HeldItemFeatureRenderer (class_989): each hand's item, placed at the end of the model's arm.
package net.minecraft;

public class class_989<S extends class_10426, M extends class_583<S> & class_3881<S>> extends class_3887<S, M> {
	public class_989(class_3883<S, M> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
		hand(state, state.field_55305, class_1306.field_6183, matrices, queue, light);
		hand(state, state.field_55307, class_1306.field_6182, matrices, queue, light);
	}

	private void hand(S state, class_10444 item, class_1306 arm, class_4587 matrices, class_11659 queue, int light) {
		if (item.method_65606()) return;
		matrices.method_22903();
		method_17165().method_2803(state, arm, matrices);
		// From the shoulder pivot down the arm to the fist, ten pixels.
		matrices.method_46416(0f, 10f / 16f, 0f);
		item.method_65604(matrices, queue, light, class_4608.field_21444, 0);
		matrices.method_22909();
	}
}
