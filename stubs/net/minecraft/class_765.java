// Stand-in for Minecraft's LightmapTextureManager (class_765): the 16x16 light map texture.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_765 implements AutoCloseable {
	private final GpuTexture texture;
	private final GpuTextureView view;

	public class_765() {
		// Never written here, unlike Minecraft's, which fills it from the world's light.
		texture = RenderSystem.getDevice().createTexture(() -> "Light Texture", 12, TextureFormat.RGBA8, 16, 16, 1, 1);
		view = RenderSystem.getDevice().createTextureView(texture);
	}

	// getGlTextureView
	public GpuTextureView method_71650() {
		return view;
	}

	@Override
	public void close() {
		view.close();
		texture.close();
	}
}
