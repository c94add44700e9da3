// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): a player as a client sees it, with its tab-list entry and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
	// Host side: for a player that stands for one on the server, the entity it rides there (as the client
	// sees it); null for a client-only player.
	private class_1297 mirroredVehicle;
	private boolean mirrored;

	protected class_742(class_638 world, GameProfile profile) {
		super(world, profile);
	}

	// getPlayerListEntry: this player's line in the tab list, null when not listed.
	protected class_640 method_3123() {
		// Looked up on every call; Minecraft's AbstractClientPlayerEntity keeps the entry once it
		// has found it.
		class_310 client = class_310.method_1551();
		class_634 handler = client == null ? null : client.method_1562();
		return handler == null ? null : handler.method_2871(method_5667());
	}

	// getSkinTextures: the tab list's skin, else the default skin of this UUID.
	public class_8685 method_52814() {
		class_640 entry = method_3123();
		return entry != null ? entry.method_52810() : class_8685.defaultFor(method_5667());
	}

	// getGameMode: as the tab list says; null when not listed.
	@Override
	public class_1934 method_68876() {
		class_640 entry = method_3123();
		return entry == null ? null : entry.method_2958();
	}

	public boolean mirrored() {
		return mirrored;
	}

	@Override
	public class_1297 method_5854() {
		return mirrored ? mirroredVehicle : super.method_5854();
	}

	@Override
	public boolean method_5765() {
		return mirrored ? mirroredVehicle != null : super.method_5765();
	}

	// Host side: the state the server sends about this player, copied from the server's player. Last tick's
	// place and angles become the previous ones, for interpolation.
	public void mirror(class_1657 source, class_1297 vehicle) {
		this.mirrored = true;
		this.mirroredVehicle = vehicle;
		if (method_5628() != source.method_5628()) method_5838(source.method_5628());
		this.field_6014 = method_23317();
		this.field_6036 = method_23318();
		this.field_5969 = method_23321();
		this.field_5982 = method_36454();
		this.field_6004 = method_36455();
		this.field_6220 = field_6283;
		this.field_6259 = field_6241;
		mirrorPlace(source);
		method_36456(source.method_36454());
		method_36457(source.method_36455());
		this.field_6241 = source.field_6241;
		this.field_6283 = source.field_6283;
		this.field_6012 = source.field_6012;
		this.field_6235 = source.field_6235;
		this.field_6213 = source.field_6213;
		method_18799(source.method_18798());
		method_24830(source.method_24828());
		method_18380(source.method_18376());
		method_5660(source.method_5715());
		method_5728(source.method_5624());
		method_5648(source.method_5767());
		method_6033(source.method_6032());
		class_1661 from = source.method_31548();
		class_1661 to = method_31548();
		for (int i = 0; i < from.method_5439(); i++) {
			class_1799 stack = from.method_5438(i);
			// Only slots that differ are replaced, and with copies, so the client inventory holds
			// its own stacks rather than the server's.
			if (!class_1799.method_7973(stack, to.method_5438(i))) to.method_5447(i, stack.method_7972());
		}
		if (to.method_67532() != from.method_67532()) to.method_61496(from.method_67532());
	}

	protected void mirrorPlace(class_1657 source) {
		if (source.method_23317() != method_23317() || source.method_23318() != method_23318() || source.method_23321() != method_23321()) {
			method_5814(source.method_23317(), source.method_23318(), source.method_23321());
		}
	}
}
