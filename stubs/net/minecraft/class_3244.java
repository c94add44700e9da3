// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the server end of one player's connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8610 {
	public class_3222 field_14140;

	public class_3244(MinecraftServer server, class_3222 player) {
		super(server);
		this.field_14140 = player;
	}

	@Override
	protected String clientName() {
		return field_14140.method_7334().name();
	}

	public class_3222 method_32311() {
		return field_14140;
	}

	// requestTeleport: the client is moved to the given place and facing.
	public void method_14363(double x, double y, double z, float yaw, float pitch) {
		// The player moves at once here; the real handler sends a position packet and waits for
		// the client to confirm it.
		field_14140.method_5814(x, y, z);
		field_14140.method_36456(yaw);
		field_14140.method_36457(pitch);
	}
}
