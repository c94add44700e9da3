// Stand-in for Minecraft's LightningEntity (class_1538): a bolt that strikes once (printed) and fades.
package net.minecraft;

public class class_1538 extends class_1297 {
	private boolean cosmetic;
	private int ticksLeft = 10;

	public class_1538(class_1299<? extends class_1538> type, class_1937 world) {
		super(type, world);
		method_5875(true);
	}

	public void method_29498(boolean cosmetic) {
		this.cosmetic = cosmetic;
	}

	// The first tick prints the strike and, unless cosmetic, hurts what stands within 3 blocks.
	@Override
	public void method_5773() {
		super.method_5773();
		if (field_6012 == 1) {
			System.out.printf(java.util.Locale.ROOT, "[lightning] %s at %.2f %.2f %.2f%n", cosmetic ? "cosmetic" : "strike",
					method_23317(), method_23318(), method_23321());
			if (!cosmetic && method_73183() instanceof class_3218 world) {
				class_238 area = new class_238(method_23317() - 3, method_23318() - 3, method_23321() - 3,
						method_23317() + 3, method_23318() + 9, method_23321() + 3);
				// Only living entities are hit, with fixed damage and fire, where Minecraft hits
				// every entity through its own lightning handler and also sets blocks alight.
				for (class_1297 e : world.method_8333(this, area, x -> x instanceof class_1309)) {
					e.method_64397(world, world.method_48963().lightningBolt(), 5.0F);
					e.method_20803(Math.max(e.method_20802(), 160));
				}
			}
		}
		if (--ticksLeft <= 0) method_31472();
	}
}
