// Stand-in for Blaze3D's CommandEncoder: uploads, copies, buffer mappings and render passes.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_1011;

public interface CommandEncoder {
	RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor);

	void writeToTexture(GpuTexture target, ByteBuffer source, class_1011.class_1012 format, int mipLevel, int depthOrLayer,
			int x, int y, int width, int height);

	void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int targetX, int targetY,
			int sourceX, int sourceY, int width, int height);

	GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write);
}
