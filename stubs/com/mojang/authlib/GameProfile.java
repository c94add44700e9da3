// Stand-in for Mojang authlib's GameProfile: a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
	public GameProfile {
		if (id == null || name == null) throw new IllegalArgumentException("GameProfile needs an id and a name");
	}
}
