// Stand-in for Minecraft's DoorInteractGoal (class_1343): finds a door the mob bumps into on its path.
package net.minecraft;

public abstract class class_1343 extends class_1352 {
	protected class_1308 field_6413;
	protected class_2338 field_6414 = new class_2338(0, 0, 0);
	protected boolean field_6412;
	private boolean shouldStop;
	private float offsetX;
	private float offsetZ;

	public class_1343(class_1308 mob) {
		this.field_6413 = mob;
	}

	// A wooden door's lower or upper half, which a hand can open.
	static boolean canOpenByHand(class_1937 world, class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		return state.method_26204() instanceof class_2323 && state.method_26164(class_3481.field_15494);
	}

	protected void method_6255(boolean open) {
		if (!field_6412) return;
		class_1937 world = field_6413.method_73183();
		class_2680 state = world.method_8320(field_6414);
		if (state.method_26204() instanceof class_2323 door) door.method_10033(field_6413, world, state, field_6414, open);
	}

	@Override
	public boolean method_6264() {
		// Any navigation passes here, unlike Minecraft, which first requires the mob's navigation
		// to be the walking kind.
		if (!field_6413.field_5976) return false;
		class_11 path = field_6413.method_5942().method_6345();
		if (path == null || path.method_46()) return false;
		class_1937 world = field_6413.method_73183();
		for (int i = 0; i < Math.min(path.method_39() + 2, path.method_38()); i++) {
			class_9 node = path.method_40(i);
			field_6414 = new class_2338(node.field_40, node.field_39 + 1, node.field_38);
			if (field_6413.method_5649(field_6414.method_10263(), field_6413.method_23318(), field_6414.method_10260()) > 2.25) continue;
			field_6412 = canOpenByHand(world, field_6414);
			if (field_6412) return true;
		}
		field_6414 = field_6413.method_24515().method_10084();
		field_6412 = canOpenByHand(world, field_6414);
		return field_6412;
	}

	@Override
	public boolean method_6266() {
		return !shouldStop;
	}

	@Override
	public void method_6269() {
		shouldStop = false;
		offsetX = (float) (field_6414.method_10263() + 0.5 - field_6413.method_23317());
		offsetZ = (float) (field_6414.method_10260() + 0.5 - field_6413.method_23321());
	}

	@Override
	public boolean method_38846() {
		return true;
	}

	// Stops once the mob has passed the door's centre.
	@Override
	public void method_6268() {
		float dx = (float) (field_6414.method_10263() + 0.5 - field_6413.method_23317());
		float dz = (float) (field_6414.method_10260() + 0.5 - field_6413.method_23321());
		if (offsetX * dx + offsetZ * dz < 0.0F) shouldStop = true;
	}
}
