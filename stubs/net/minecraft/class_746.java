// Stand-in for Minecraft's ClientPlayerEntity (class_746): the player this client controls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

// The server runs this player's movement; this client player mirrors it each client tick. What the client
// decides itself goes back to the server as the game's packets would carry it: its look when the client
// turned it, and the movement keys it holds.
public class class_746 extends class_742 {
	public final class_634 field_3944;
	public class_744 field_3913;
	// Hand sway: the yaw and pitch the held item lags behind (last tick's and this tick's).
	public float field_3914;
	public float field_3916;
	public float field_3931;
	public float field_3932;
	private float sentYaw = Float.NaN;
	private float sentPitch = Float.NaN;
	private class_10185 sentInput = class_10185.field_54098;

	public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
		super(world, profile);
		this.field_3944 = networkHandler;
		this.field_3913 = new class_743(client.field_1690);
	}

	// tick: the input is read, the hand sway follows the look, and what changed goes to the server.
	@Override
	public void method_5773() {
		field_6012++;
		field_3913.method_3129();
		field_3914 = field_3916;
		field_3931 = field_3932;
		field_3916 += (method_36454() - field_3916) * 0.5F;
		field_3932 += (method_36455() - field_3932) * 0.5F;
		class_10185 input = field_3913.field_54155;
		class_3222 sp = field_3944.serverPlayer();
		if (!input.equals(sentInput)) {
			// PlayerInputC2SPacket: the server keeps the input and sneaks with it.
			sentInput = input;
			sp.method_63561(input);
			sp.method_5660(input.comp_3164());
		}
	}

	// Host side: the server's state arrives; a look the client turned itself since the last sync goes the
	// other way first (PlayerMoveC2SPacket).
	@Override
	public void mirror(class_1657 source, class_1297 vehicle) {
		if (!Float.isNaN(sentYaw) && (method_36454() != sentYaw || method_36455() != sentPitch)) {
			source.method_36456(method_36454());
			source.method_36457(method_36455());
		}
		int age = field_6012;
		// While sentYaw is NaN (before the first sync) no look goes to the server, and the hand
		// sway snaps to the look rather than easing in.
		boolean first = Float.isNaN(sentYaw);
		super.mirror(source, vehicle);
		// The age stays the client's own, counted in its tick.
		this.field_6012 = age;
		if (first) {
			field_3914 = field_3916 = method_36454();
			field_3931 = field_3932 = method_36455();
		}
		sentYaw = method_36454();
		sentPitch = method_36455();
	}
}
