// Stand-in for Blaze3D's TextureFormat: texel layouts.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
	RGBA8,
	DEPTH32
}
