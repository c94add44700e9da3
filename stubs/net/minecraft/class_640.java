// Stand-in for Minecraft's PlayerListEntry (class_640): one player in the client's tab list, with game mode and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
	private final GameProfile profile;
	private final class_8685 skinTextures;
	private class_1934 gameMode = class_1934.field_9215;

	public class_640(GameProfile profile, boolean secureChatEnforced) {
		this.profile = profile;
		// Profiles here carry no textures, so each player wears the default skin its UUID picks.
		this.skinTextures = class_8685.defaultFor(profile.id());
	}

	// getProfile
	public GameProfile method_2966() {
		return profile;
	}

	// getGameMode
	public class_1934 method_2958() {
		return gameMode;
	}

	// setGameMode
	public void method_2963(class_1934 gameMode) {
		this.gameMode = gameMode;
	}

	// getSkinTextures
	public class_8685 method_52810() {
		return skinTextures;
	}
}
