// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the server, with its connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	private final MinecraftServer field_13995;
	public class_3244 field_13987;
	public final class_3225 field_13974;
	private class_10185 playerInput = class_10185.field_54098;
	private boolean field_13964;
	private int permissionLevel;

	public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
		super(world, profile);
		this.field_13995 = server;
		this.field_13974 = new class_3225(this);
		this.field_13974.method_14257().method_8382(abilities);
		this.field_13987 = new class_3244(server, this);
	}

	public MinecraftServer method_5682() {
		return field_13995;
	}

	// getCommandSource: the player runs it, where it stands, and its messages come back to it.
	public class_2168 method_64396() {
		class_2165 output = new class_2165() {
			@Override
			public void method_43496(class_2561 message) {
				class_3222.this.method_43496(message);
			}
		};
		return new class_2168(output, method_73189(), method_51469(), method_5211(), method_5477().getString(),
				method_5477(), field_13995, this);
	}

	public int method_5211() {
		return permissionLevel;
	}

	// Host side: the operator level the server grants this player's profile.
	public void setPermissionLevel(int level) {
		this.permissionLevel = level;
	}

	public class_3218 method_51469() {
		return (class_3218) method_73183();
	}

	public class_1934 method_68876() {
		return field_13974.method_14257();
	}

	// changeGameMode: false when already in that mode; a spectator lets go of what it rides.
	public boolean method_7336(class_1934 mode) {
		// No packet is sent and the player list is not updated here, while the real method tells
		// the client and every player's list entry of the new mode.
		if (!field_13974.method_30118(mode)) return false;
		if (mode == class_1934.field_9219) method_5848();
		return true;
	}

	public class_10185 method_63562() {
		return playerInput;
	}

	public void method_63561(class_10185 input) {
		this.playerInput = input;
	}

	public boolean method_14239() {
		return field_13964;
	}

	public void method_14231() {
		field_13964 = true;
	}

	public void method_7353(class_2561 message, boolean overlay) {
		method_43502(message, overlay);
	}

	public void method_43496(class_2561 message) {
		method_43502(message, false);
	}

	// sendMessageToClient: printed as the player's client would show it.
	public void method_43502(class_2561 message, boolean overlay) {
		System.out.println("[to " + method_7334().name() + "] " + (overlay ? "[action bar] " : "") + message.getString());
		standin.ClientHost.gameMessage(this, message, overlay);
	}
}
