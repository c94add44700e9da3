// Stand-in for Minecraft's PlayerEntityRenderer (class_1007): players and mannequins with their skin, and the first-person arms.
package net.minecraft;

public class class_1007<T extends class_11890> extends class_922<T, class_10055, class_583<class_10055>> {
	private static final class_2960 DEFAULT_SKIN = class_2960.method_60656("textures/entity/player/wide/steve.png");

	public class_1007(class_5617.class_5618 ctx, boolean slim) {
		// The model is built by bodyParts here, not taken from the context's loaded entity model
		// layers as in Minecraft.
		super(ctx, new class_583<class_10055>(bodyParts(slim).method_32109()) {
		}, 0.5f);
	}

	// The parts of the player skin layout; slim arms are three pixels wide.
	private static class_5607 bodyParts(boolean slim) {
		// Only the head, body, sleeved arms and legs are built; Minecraft's player model also has
		// the hat, jacket and trouser layers.
		class_5609 data = new class_5609();
		class_5610 root = data.method_32111();
		float arm = slim ? 3f : 4f;
		class_5605 outer = new class_5605(0.25f);
		root.method_32117("head", class_5606.method_32108().method_32101(0, 0).method_32097(-4f, -8f, -4f, 8f, 8f, 8f),
				class_5603.field_27701);
		root.method_32117("body", class_5606.method_32108().method_32101(16, 16).method_32097(-4f, 0f, -2f, 8f, 12f, 4f),
				class_5603.field_27701);
		root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).method_32097(1f - arm, -2f, -2f, arm, 12f, 4f),
				class_5603.method_32090(-5f, 2f, 0f))
				.method_32117("right_sleeve", class_5606.method_32108().method_32101(40, 32).method_32098(1f - arm, -2f, -2f, arm, 12f, 4f, outer),
						class_5603.field_27701);
		root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48).method_32097(-1f, -2f, -2f, arm, 12f, 4f),
				class_5603.method_32090(5f, 2f, 0f))
				.method_32117("left_sleeve", class_5606.method_32108().method_32101(48, 48).method_32098(-1f, -2f, -2f, arm, 12f, 4f, outer),
						class_5603.field_27701);
		root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16).method_32097(-2f, 0f, -2f, 4f, 12f, 4f),
				class_5603.method_32090(-1.9f, 12f, 0f));
		root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48).method_32097(-2f, 0f, -2f, 4f, 12f, 4f),
				class_5603.method_32090(1.9f, 12f, 0f));
		return class_5607.method_32110(data, 64, 64);
	}

	@Override
	public class_10055 method_55269() {
		return new class_10055();
	}

	@Override
	public class_2960 method_3885(class_10055 state) {
		// With no skin textures on the state, this stub uses one fixed wide-arm skin for every
		// player, while Minecraft's default skins vary by player UUID.
		return state.field_53520 == null ? DEFAULT_SKIN : state.field_53520.comp_1626().comp_3627();
	}

	@Override
	public void method_62355(T player, class_10055 state, float tickDelta) {
		super.method_62355(player, state, tickDelta);
		method_62604(player, state, tickDelta);
	}

	// updateRenderState for players: skin, crouch, swim and riding.
	public void method_62604(class_11890 player, class_10055 state, float tickDelta) {
		// Only the held items, main arm, crouch, swim, riding and skin are filled; Minecraft's
		// player update also sets state such as the cape and shoulder parrots.
		class_10426.method_65577(player, state, field_55298, tickDelta);
		state.field_53410 = player.method_18376() == class_4050.field_18081;
		state.field_53412 = player.method_18376() == class_4050.field_18079;
		state.field_53413 = player.method_5765();
		if (player instanceof class_742 client) state.field_53520 = client.method_52814();
	}

	// renderRightArm
	public void method_4220(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {
		method_23205(matrices, queue, light, skin, field_4737.method_63512().method_32086("right_arm"), 0.1f, sleeveVisible);
	}

	// renderLeftArm
	public void method_4221(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {
		method_23205(matrices, queue, light, skin, field_4737.method_63512().method_32086("left_arm"), -0.1f, sleeveVisible);
	}

	// renderArm: the arm in its rest pose, slightly turned out, sleeve shown or not.
	private void method_23205(class_4587 matrices, class_11659 queue, int light, class_2960 skin, class_630 arm, float roll, boolean sleeveVisible) {
		arm.method_41923();
		arm.field_3674 = roll;
		for (class_630 sleeve : arm.children()) sleeve.field_3665 = sleeveVisible;
		queue.submitModelPart(arm, matrices, new class_1921("entity_translucent", skin), light, class_4608.field_21444);
	}
}
