// Stand-in for Blaze3D's GpuDevice: makes textures, views, buffers and command encoders.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public interface GpuDevice {
	GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels);

	GpuTextureView createTextureView(GpuTexture texture);

	GpuBuffer createBuffer(Supplier<String> label, int usage, int size);

	CommandEncoder createCommandEncoder();
}
